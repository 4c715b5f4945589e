/*
 * Handles batch returns from hardware scans, intent extras and taps, keeps all scan state in the
 * shared ReturStore, and redraws the whole box column whenever that state changes. A parcel of the
 * open return is recognised locally. Other codes go to the server: a return AWB opens the return
 * and builds its line map, and a product creates a pending Scan that ReturStore.trimite sends.
 * Only one lookup runs at a time, and codes scanned meanwhile wait in deScanat and are replayed
 * one per finished lookup. "Tot returul" makes two calls with the same cid, a preview and then the
 * real send, and leaving is refused while sends are pending.
 */
package ro.norleza.awbscanner

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Retur în lot: se scanează AWB-ul returului, coletele și produsele; serverul pune fiecare bucată pe raft. Extra: `coduri_retur`. */
class ReturBatchActivity : BazaActivity() {
    private lateinit var b: ActivityActionsBinding
    private var scanReceiver: BroadcastReceiver? = null
    /**
     * Background calls running; the progress bar shows while this is above zero.
     */
    private var lucrez = 0
    /** Codurile scanate cât timp o căutare e în zbor, în ordinea scanării. */
    private val deScanat = ArrayDeque<String>()
    /**
     * The current station, never null, read again on every use.
     */
    private val statie get() = Statia.curenta(this).orEmpty()

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Retur în lot"
        b.btnBack.setOnClickListener { ReturBatchOnCreateInapoi(this)() }
        b.btnHome.setOnClickListener { ReturBatchOnCreateAcasa(this)() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = ReturBatchBackPressedInapoi(this@ReturBatchActivity)()
        })
        // The store calls this listener so sends that finish in the background redraw this screen;
        // it is cleared in onDestroy.
        ReturStore.asculta = { redraw() }
        scanReceiver = HardwareScan.register(this) { scan(it) }
        // Codes passed in are scanned in order, through the same path as hardware scans.
        intent.getStringArrayListExtra("coduri_retur")?.forEach { scan(it) }
        redraw()
    }

    override fun onDestroy() {
        // The receiver and the store listener are both cleared, so nothing calls into this
        // activity after it is destroyed.
        HardwareScan.unregister(this, scanReceiver); scanReceiver = null
        ReturStore.asculta = null
        super.onDestroy()
    }

    /** Înapoi doar după ce s-au trimis toate scanările. */
    fun inapoi() {
        val n = ReturStore.inCurs()
        // Leaving is refused while ReturStore.inCurs reports pending sends, e.g. "Se trimit încă
        // 2".
        if (n > 0) { Feedback.warn(this); toast("Se trimit încă $n — așteaptă"); return }
        finish()
    }

    /** Închide returul deschis; scanările rămân pe ecran. */
    fun opresteRetur() {
        // The order is read before the return is closed, so the toast can still name it.
        val c = ReturStore.comanda
        ReturStore.inchideDeMana()
        Feedback.ok(this); toast("Retur oprit" + (c?.let { ": $it" } ?: ""))
        redraw()
    }

    private fun lucreaza(on: Boolean) {
        // Clamped at zero; the spinner stays visible while any call is running.
        lucrez = if (on) lucrez + 1 else maxOf(0, lucrez - 1)
        b.progress.visibility = if (lucrez > 0) View.VISIBLE else View.GONE
    }

    /** Un cod scanat: colet al returului deschis, AWB de retur (deschide returul) sau produs (se pune pe raft). */
    fun scan(cod: String) {
        val c = cod.trim()
        if (c.isBlank()) return
        // The parcel check is local and runs before the busy check, so parcel codes are handled
        // even while a lookup is in flight.
        if (ReturStore.comanda != null && ReturStore.alReturului(c)) {
            ReturStore.parcela = c; Feedback.ok(this); toast("Colet al returului: $c"); redraw(); return
        }
        // While another lookup is in flight, the code is queued instead of starting a second
        // request.
        if (ReturStore.cautari.get() > 0) { deScanat.addLast(c); return }
        ReturStore.cautari.incrementAndGet(); lucreaza(true)
        thread {
            val r = runCatching { Api.scan(this, c, true) }
            // Only a 404 from Api.scan triggers the external AWB lookup, and that reply counts
            // only if it has a non-blank order.
            val ext = if ((r.exceptionOrNull() as? Api.ApiException)?.code == 404)
                runCatching { Api.awbExtern(this, c) }.getOrNull()?.takeIf { it.optString("order").isNotBlank() } else null
            runOnUiThread {
                // The counter and spinner are released before the liveness check, so they stay
                // balanced even when the screen is closing.
                ReturStore.cautari.decrementAndGet(); lucreaza(false)
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The regular scan reply wins, and the external reply is used only when the scan
                // failed.
                val j = r.getOrNull() ?: ext
                when {
                    j == null -> { Feedback.error(this); toast(r.exceptionOrNull()?.message ?: "Eroare") }
                    j.optString("kind") == "product" -> adaugaProdus(j)
                    // An external reply always opens a return, even if eRetur does not recognise
                    // it.
                    ReturStore.eRetur(j) || ext != null -> deschide(j, c)
                    j.optBoolean("is_shelf") -> { Feedback.warn(this); toast("La retur raftul îl alege serverul") }
                    else -> { Feedback.warn(this); toast("${j.optString("order").ifBlank { c }} nu e retur") }
                }
                redraw()
                // Each finished lookup replays exactly one queued code, and that lookup's
                // completion replays the next, so codes keep their scan order.
                deScanat.removeFirstOrNull()?.let { scan(it) }
            }
        }
    }

    private fun deschide(j: JSONObject, cod: String) {
        ReturStore.deschide(j, cod)
        val linii = HashMap<String, ReturStore.LinieAwb>()
        val items = j.optJSONArray("items")
        for (i in 0 until (items?.length() ?: 0)) {
            val it = items!!.optJSONObject(i) ?: continue
            // Each item is wrapped as a one-item order so ReturStore.skusDin yields only that
            // item's keys. All those keys point to the same LinieAwb, whose qty defaults to 1.
            val chei = ReturStore.skusDin(org.json.JSONObject().put("items", org.json.JSONArray().put(it)))
            val l = ReturStore.LinieAwb(chei, it.optInt("qty", 1))
            chei.forEach { k -> linii[k] = l }
        }
        // The line map replaces any earlier putaway plan and is keyed to the order just opened.
        ReturStore.punere = ReturStore.Punere(ReturStore.comanda.orEmpty(), linii, false)
        Feedback.ok(this, "retur"); toast("Retur deschis: ${ReturStore.comanda}")
    }

    private fun adaugaProdus(j: JSONObject) {
        // A fresh op id comes from Api.opNou, and the scan starts as IN_CURS, so it shows as
        // sending until ReturStore.trimite settles it.
        val s = ReturStore.Scan(Api.opNou(), j.optString("sku"), j.optString("title"), "", "", statie, null,
            stare = ReturStore.IN_CURS)
        // The batch position counts scans that are not cancelled; e.g. 3 live scans make this the
        // 4th.
        s.inLot = ReturStore.scanari.count { !it.anulat } + 1
        // Records the open AWB for this cid, if a return is open.
        ReturStore.awb?.let { ReturStore.cidAwb[s.cid] = it }
        ReturStore.adaugaPeEcran(listOf(s))
        ReturStore.trimite(this, s)
        Feedback.ok(this, "retur")
    }

    /** Bucățile returului deschis scanate în lot, pe SKU. */
    private fun lotCurent(): Map<String, Int> = ReturStore.scanari
        .filter { !it.anulat && it.comanda != null && it.comanda == ReturStore.comanda }
        .groupingBy { it.sku.lowercase() }.fold(0) { n, s -> n + s.qty }

    /** „Tot returul”: întâi planul serverului pentru ce a rămas, apoi trimiterea lui. */
    private fun planTot() {
        // Nothing happens when no return code is open.
        val cod = ReturStore.codDeschis ?: return
        val lot = lotCurent()
        // The same cid, lot text and parcel count are reused by trimiteTot for the real send.
        val cid = Api.opNou()
        // Parcels are the distinct parcel values across all scans, counted as at least 1.
        val colete = maxOf(1, ReturStore.scanari.mapNotNull { it.parcela }.toSet().size)
        val lotTxt = lot.entries.joinToString(",", transform = ReturBatchLotPlanFormatter)
        // The true flag asks for a preview. Its message and the already scanned lines go into the
        // dialog, and Trimite repeats the call with false.
        cuServer({ Api.returTot(this, cod, statie, cid, true, lotTxt, colete) }) { p ->
            val deja = lot.entries.joinToString("\n", transform = ReturBatchLotTxtFormatter)
            AlertDialog.Builder(this).setTitle("Tot returul · ${ReturStore.comanda}")
                .setMessage(p.optString("mesaj").ifBlank { "Se pun pe raft toate produsele rămase." } +
                    if (deja.isBlank()) "" else "\n\nDeja scanate:\n$deja")
                .setPositiveButton("Trimite") { _, _ -> trimiteTot(cod, cid, lotTxt, colete) }
                .setNegativeButton("Renunță", null).show()
        }
    }

    private fun trimiteTot(cod: String, cid: String, lotTxt: String, colete: Int) {
        val comanda = ReturStore.comanda.orEmpty()
        // On success the store is marked, and the order with its "puse" count is kept for the
        // "Ultimul retur trimis" line.
        cuServer({ Api.returTot(this, cod, statie, cid, false, lotTxt, colete) }) {
            ReturStore.marcat = true
            ReturStore.ultimaStare = comanda to it.optInt("puse")
            Feedback.ok(this); toast("✓ Retur $comanda: ${it.optInt("puse")} buc. puse")
        }
    }

    /** Scanările fără comandă se leagă de returul deschis. */
    private fun leaga(fara: List<ReturStore.Scan>) {
        val comanda = ReturStore.comanda ?: return
        // Sends the cids of the unlinked scans; the order is set on them locally only after the
        // server accepts.
        cuServer({ Api.shelfReturnLink(this, comanda, fara.map { it.cid }) }) {
            fara.forEach { s -> s.comanda = comanda }; Feedback.ok(this); toast("✓ ${fara.size} legate de $comanda")
        }
    }

    /**
     * Undo is keyed by cid, and the scan is marked cancelled only on success.
     */
    private fun anuleaza(s: ReturStore.Scan) = cuServer({ Api.shelfReturnUndo(this, s.cid) }) {
        s.anulat = true; Feedback.ok(this); toast("Anulat: ${s.sku.uppercase()}")
    }

    /** Rulează [apel] pe un fir; pe UI [ok] cu răspunsul (eroarea ajunge în toast), apoi redesenează. */
    private fun cuServer(apel: () -> JSONObject, ok: (JSONObject) -> Unit) {
        lucreaza(true)
        thread {
            // Exceptions from apel are captured, so the background thread never throws.
            val r = runCatching(apel)
            runOnUiThread {
                lucreaza(false)
                if (isFinishing || isDestroyed) return@runOnUiThread
                r.onSuccess(ok).onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                // Redraws after both success and failure.
                redraw()
            }
        }
    }

    private fun text(t: String, culoare: Int, marime: Float = 15f, bold: Boolean = false) = TextView(this).apply {
        text = t; textSize = marime; setTextColor(Pal.c(culoare)); setPadding(dp(4), dp(8), dp(4), dp(8))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    fun redraw() {
        // The store listener can fire while the screen is closing, so drawing is skipped then.
        if (isFinishing || isDestroyed) return
        b.box.removeAllViews()
        val comanda = ReturStore.comanda
        b.box.addView(text(if (comanda == null) "Scanează AWB-ul unui retur sau produsele returnate"
            else "Retur $comanda · AWB ${ReturStore.awb}" + (ReturStore.parcela?.let { "\nColet: $it" } ?: ""), R.color.ink1, 17f, true))
        ReturStore.ultimaStare?.let { (c, n) -> b.box.addView(text("Ultimul retur trimis: $c · $n buc.", R.color.greenText)) }
        val n = ReturStore.inCurs()
        if (n > 0) b.box.addView(text("⟳ Se trimit: $n", R.color.softAmberText))
        if (comanda != null) {
            b.box.addView(text("TOT RETURUL", R.color.primary, bold = true).apply { setOnClickListener { planTot() } })
            // Unlinked scans are sent, not cancelled and without an order; the link action appears
            // only when some exist.
            val fara = ReturStore.scanari.filter { !it.anulat && it.stare == ReturStore.TRIMIS && it.comanda == null }
            if (fara.isNotEmpty()) b.box.addView(text("LEAGĂ ${fara.size} FĂRĂ COMANDĂ DE $comanda", R.color.primary, bold = true)
                .apply { setOnClickListener { leaga(fara) } })
            b.box.addView(text("OPREȘTE RETURUL", R.color.softDangerText, bold = true)
                .apply { setOnClickListener { ReturBatchRedrawOpresteRetur(this@ReturBatchActivity)() } })
        }
        // Newest scans come first.
        for (s in ReturStore.scanari.asReversed()) {
            val stare = when {
                s.anulat -> "anulat"
                s.stare == ReturStore.IN_CURS -> "se trimite…"
                // An error that ReturStore.definitiv marks as final gets no retry hint.
                s.stare == ReturStore.EROARE -> "⚠ ${s.eroare}" + if (ReturStore.definitiv(s.eroare)) "" else " · atinge ca să reîncerci"
                else -> "→ ${s.shelf}" + (s.comanda?.let { " · $it" } ?: " · fără comandă")
            }
            val rand = text("${s.inLot}. ${s.sku.uppercase()} ${s.title}\n$stare",
                if (s.stare == ReturStore.EROARE) R.color.softDangerText else R.color.ink1)
            rand.setOnClickListener {
                when {
                    // Taps on cancelled rows or rows still sending are ignored.
                    s.anulat || s.stare == ReturStore.IN_CURS -> Unit
                    // A retry clears the error, sets the scan back to sending, resends it and
                    // redraws at once.
                    s.stare == ReturStore.EROARE && !ReturStore.definitiv(s.eroare) -> {
                        s.stare = ReturStore.IN_CURS; s.eroare = null; ReturStore.trimite(this, s); redraw()
                    }
                    // Sent rows ask for confirmation before the server undo.
                    s.stare == ReturStore.TRIMIS -> AlertDialog.Builder(this).setMessage("Anulezi punerea lui ${s.sku.uppercase()} pe ${s.shelf}?")
                        .setPositiveButton("Anulează") { _, _ -> anuleaza(s) }.setNegativeButton("Nu", null).show()
                }
            }
            b.box.addView(rand)
        }
    }
}
