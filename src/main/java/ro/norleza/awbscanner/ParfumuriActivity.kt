/*
 * Runs the perfume warehouse screen: a search row with brand chips above a three-way segment that
 * switches between pallet, shelf and history lists, all drawn into the continut column. Every
 * server request goes through incarca, which runs it on a background thread and tags it with gen,
 * so only the newest reply reaches the screen. The cautare flag decides whether refresh and
 * onResume repeat the search or reload the current tab. construiesteFila clears the content and
 * leaves no segment selected while search results are shown. History is paged with offset, and the
 * last child of the content is always the paging slot.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Depozitul de parfumuri: căutare după parfum și brand, istoric, paleți și rafturi. */
class ParfumuriActivity : BazaActivity() {
    /**
     * The three tabs of the segment bar; their order in file is the segment index.
     */
    enum class Fila { PALETI, RAFTURI, ISTORIC }

    private lateinit var binding: ActivityActionsBinding
    /**
     * Tab currently shown; reincarcaFila picks its loader from this value.
     */
    var fila = Fila.PALETI
    /**
     * True while search results are on screen, so refresh and onResume rerun cauta instead of
     * reloading the tab, and the segment shows no selection.
     */
    var cautare = false
    /**
     * Selected brand filter; the empty key is the "Toate" chip and means all brands.
     */
    private var brand = ""
    /**
     * Number of requests still running; progress stays visible while above zero, so overlapping
     * loads do not hide the spinner early.
     */
    private var inZbor = 0
    /**
     * Generation counter bumped by every incarca call; a reply is applied only while its captured
     * number still equals this.
     */
    private var gen = 0
    /**
     * History events already shown, used as the offset of the next page.
     */
    private var offset = 0
    /**
     * History page size; a page shorter than this ends paging and no "Mai mult" button is added.
     */
    private val PAGINA = 50
    /**
     * Tab-to-label pairs; a position in this list is the index passed to the segment control.
     */
    private val file = listOf(Fila.PALETI to "Paleți", Fila.RAFTURI to "Rafturi", Fila.ISTORIC to "Istoric")
    private lateinit var camp: android.widget.EditText
    private lateinit var filaBar: LinearLayout
    private lateinit var chipuri: LinearLayout
    private lateinit var continut: LinearLayout

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before inflating, so the inflated views pick up the overlay's theme attributes.
        theme.applyStyle(R.style.ThemeOverlay_FeParfum, true)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ParfumStil.pregatesteActiuni(this, binding)
        binding.title.text = "Parfumuri"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        binding.btnRefresh.isVisible = true
        // Refresh repeats whichever view is active: the search or the current tab.
        binding.btnRefresh.setOnClickListener { if (cautare) cauta() else reincarcaFila() }
        camp = ParfumStil.cautare(this, "Caută parfum (ex. 20-01)").apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            // The keyboard's search action runs the search, and returning true consumes the event.
            setOnEditorActionListener { _, _, _ -> cauta(); true }
        }
        chipuri = LinearLayout(this); filaBar = LinearLayout(this)
        continut = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val rand = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1 lets the field take all the space the button leaves.
        rand.addView(camp, LinearLayout.LayoutParams(0, -2, 1f))
        rand.addView(ParfumStil.buton(this, "Caută", ParfumStil.Ton.PLIN, null, ParfumuriCautaAction(this)),
            LinearLayout.LayoutParams(-2, -1).apply { marginStart = Parfum.dp(this@ParfumuriActivity, 8) })
        // Search row, chips, tab bar and content are stacked in this order, each full width (-1)
        // with wrap-content height (-2) and a bottom gap.
        listOf(rand, chipuri, filaBar, continut).forEach {
            binding.box.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Parfum.dp(this@ParfumuriActivity, 8) })
        }
        deseneazaChipuri()
        // Chips are drawn once with the brands already known, then drawn again from the
        // Parfum.incarcaCatalog callback.
        Parfum.incarcaCatalog(this) { deseneazaChipuri() }
        // Only builds the tab bar; the first list is loaded by onResume, which follows onCreate.
        construiesteFila()
    }

    /**
     * Reloads every time the screen comes back to the foreground, so anything changed while
     * another screen was on top is shown.
     */
    override fun onResume() { super.onResume(); if (cautare) cauta() else reincarcaFila() }

    private fun progres(on: Boolean) {
        // Clamped at zero so an extra off call cannot make the count negative; e.g. two loads give
        // 2, one finishing gives 1 and the spinner stays.
        inZbor = if (on) inZbor + 1 else maxOf(0, inZbor - 1)
        binding.progress.isVisible = inZbor > 0
    }

    /** Chipurile de brand; un clic pe brandul ales îl deselectează. */
    private fun deseneazaChipuri() {
        chipuri.removeAllViews()
        val ales = ParfumuriChipFiltru { brand }
        // A tap sets brand to the tapped key, or back to empty when ales reports that chip as
        // already chosen. The chips are redrawn to show the selection, and the search reruns only
        // if the search box has text.
        chipuri.addView(Parfum.chipuri(this, listOf("" to "Toate") + Parfum.branduri, brand, false) { b ->
            brand = if (ales(b)) "" else b
            deseneazaChipuri()
            if (camp.text.isNotBlank()) cauta()
        }, LinearLayout.LayoutParams(-1, -2))
    }

    fun construiesteFila() {
        filaBar.removeAllViews()
        // -1 selects no segment while search results are shown; otherwise it is the index of fila
        // in file.
        val i = if (cautare) -1 else file.indexOfFirst { it.first == fila }
        filaBar.addView(ParfumStil.segment(this, file.map { it.second }, i, ParfumuriSegmentSelect(file, this)),
            LinearLayout.LayoutParams(-1, -2))
        // Content is emptied on every rebuild, so a caller must load again afterwards.
        continut.removeAllViews()
    }

    /**
     * Pallets and shelves share incarcaLocatii with a type string; history always restarts from
     * its first page.
     */
    fun reincarcaFila() = when (fila) {
        Fila.PALETI -> incarcaLocatii("palet")
        Fila.RAFTURI -> incarcaLocatii("raft")
        Fila.ISTORIC -> incarcaIstoric(true)
    }

    /** Încarcă pe un thread; răspunsul vechi (altă generație) se ignoră. */
    private fun incarca(cere: () -> JSONObject, reia: () -> Unit, gata: (JSONObject) -> Unit) {
        // gen is incremented before the thread starts. Example: this request gets g=3, the user
        // switches tab and gen becomes 4, and when reply 3 arrives it is dropped.
        val g = ++gen; progres(true)
        thread {
            // Any exception from cere is captured, so the background thread never throws; both
            // outcomes are handled on the UI thread.
            val r = runCatching { cere() }
            runOnUiThread {
                // Decremented even for replies that are then dropped, keeping the in-flight count
                // balanced.
                progres(false)
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                // On failure the content is replaced by the error message and a retry button built
                // from reia.
                r.onSuccess(gata).onFailure { e ->
                    continut.removeAllViews()
                    continut.addView(ParfumStil.gol(this, e.message ?: "Eroare"))
                    continut.addView(ParfumStil.buton(this, "Reîncearcă", ParfumStil.Ton.TONAL, null, ParfumuriEroareReincearca(reia)))
                }
            }
        }
    }

    private fun lista(arr: JSONArray?, gol: String, rand: (JSONObject) -> View) {
        continut.removeAllViews()
        // A missing or empty array shows only the given placeholder text.
        if (arr == null || arr.length() == 0) { continut.addView(ParfumStil.gol(this, gol)); return }
        val card = ParfumStil.cardLista(this)
        // Entries that are not objects are skipped, because optJSONObject gives null for them.
        for (k in 0 until arr.length()) arr.optJSONObject(k)?.let { ParfumStil.adaugaRand(card, rand(it)) }
        continut.addView(card, LinearLayout.LayoutParams(-1, -2))
    }

    fun cauta() {
        val q = camp.text.toString().trim()
        // An empty query only shows a hint and leaves the current view as it is.
        if (q.isEmpty()) { toast("Parfum: scrie codul"); return }
        // Entering search mode clears the segment selection and the content before the request
        // starts.
        cautare = true; construiesteFila()
        // The trimmed query and the selected brand go to Api.parfumCauta, and the rows come from
        // the "cutii" array.
        incarca({ Api.parfumCauta(this, q, brand) }, ParfumuriCautaAction(this)) { j ->
            lista(j.optJSONArray("cutii"), "Cutii: 0") { c ->
                val loc = c.optJSONObject("locatie")
                // The subtitle joins the location name (or its code), Parfum.undeSta and the time,
                // dropping null parts; a tap opens the box by its code.
                ParfumStil.randLista(this, Parfum.rezumat(c), listOfNotNull(loc?.let { it.txt("nume") ?: it.txt("cod") },
                    Parfum.undeSta(loc), c.txt("ts")?.let { "Din ${Parfum.ora(it)}" }).joinToString(" · "),
                    R.drawable.fe_parfum_ic_sticla) { deschideCutia(c.txt("cod").orEmpty()) }
            }
        }
    }

    fun incarcaIstoric(reset: Boolean) {
        if (reset) offset = 0
        // The offset is captured before the request, so the handler knows which page it got; de ==
        // 0 marks the first page.
        val de = offset
        incarca({ Api.parfumIstoric(this, limit = PAGINA, offset = de) }, ParfumuriIstoricReincarca(this)) { j ->
            val ev = j.optJSONArray("evenimente") ?: JSONArray()
            // A first page replaces everything; a later page removes the last child, the previous
            // paging slot, before appending its card.
            if (de == 0) continut.removeAllViews() else continut.removeViewAt(continut.childCount - 1)
            // Only an empty first page shows the placeholder; an empty later page just adds an
            // empty card.
            if (de == 0 && ev.length() == 0) { continut.addView(ParfumStil.gol(this, "Evenimente: 0")); return@incarca }
            val card = ParfumStil.cardLista(this)
            for (k in 0 until ev.length()) ev.optJSONObject(k)?.let { ParfumStil.adaugaRand(card, Parfum.randEveniment(this, it)) }
            continut.addView(card, LinearLayout.LayoutParams(-1, -2))
            // Example: after a full first page the offset is 50, and after a second full page it
            // is 100.
            offset = de + ev.length()
            // A short page puts an empty View in the paging slot, so the rule that the last child
            // is that slot still holds.
            continut.addView(if (ev.length() < PAGINA) View(this) else
                ParfumStil.buton(this, "Mai mult", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_ceas) { incarcaIstoric(false) })
        }
    }

    fun incarcaLocatii(tip: String) {
        // tip is "palet" or "raft"; it selects the server query, icons and labels.
        incarca({ Api.parfumLocatii(this, tip) }, ParfumuriLocatiiReincarca(this, tip)) { j ->
            lista(j.optJSONArray("locatii"), "Locații: 0") { l ->
                val cod = l.txt("cod").orEmpty(); val nume = l.txt("nume") ?: cod
                ParfumStil.randLista(this, nume, listOfNotNull("Cutii: ${l.optInt("cutii")}", Parfum.undeSta(l))
                    .joinToString(" · "), if (tip == "raft") R.drawable.fe_parfum_ic_pe_raft else R.drawable.fe_parfum_ic_palet) {
                    deschideLocatia(cod, nume)
                }
            }
            // The create button is inserted at index 0, above the list or its placeholder.
            continut.addView(ParfumStil.buton(this, if (tip == "raft") "Raft nou" else "Palet nou", ParfumStil.Ton.PLIN,
                R.drawable.fe_parfum_ic_plus) { locatieNoua(tip) }, 0, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = Parfum.dp(this@ParfumuriActivity, 8) })
        }
    }

    /** Creează o locație (numele e opțional) și o deschide. */
    private fun locatieNoua(tip: String) {
        val f = Parfum.camp(this, "Nume (opțional)", false)
        val dlg = AlertDialog.Builder(this).setTitle(if (tip == "raft") "Raft nou" else "Palet nou")
            .setView(Parfum.coloana(this, f)).setPositiveButton("Creează") { _, _ ->
                val nume = f.text.toString(); val cid = Parfum.cid(); progres(true)
                thread {
                    val r = runCatching { Api.parfumLocatieNoua(this, tip, cid, Statia.curenta(this), nume) }
                    runOnUiThread {
                        progres(false)
                        // No generation check here: the reply is applied whenever the activity is
                        // still alive, even if the tab changed meanwhile.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        r.onSuccess { j ->
                            Feedback.ok(this)
                            // Accepts the location either wrapped in "locatie" or at the top level
                            // of the reply.
                            val l = j.optJSONObject("locatie") ?: j
                            val cod = l.txt("cod").orEmpty()
                            toast("Creată: ${l.txt("nume") ?: cod}")
                            // Reloads the list in the background and opens the new location right
                            // away.
                            incarcaLocatii(tip)
                            deschideLocatia(cod, l.txt("nume") ?: cod)
                        }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                    }
                }
            }.setNegativeButton("Renunță", null).create()
        Parfum.cuTastatura(dlg, f); dlg.show()
    }

    private fun deschideCutia(cod: String) {
        // A blank code is ignored, so rows without a code do nothing when tapped.
        if (cod.isNotBlank()) startActivity(Intent(this, ParfumCutieActivity::class.java).putExtra(ParfumCutieActivity.EXTRA_COD, cod))
    }

    private fun deschideLocatia(cod: String, nume: String) {
        // The location screen gets the code and display name as the "cod" and "nume" extras.
        if (cod.isNotBlank()) startActivity(Intent(this, ParfumLocatieActivity::class.java).putExtra("cod", cod).putExtra("nume", nume))
    }
}
