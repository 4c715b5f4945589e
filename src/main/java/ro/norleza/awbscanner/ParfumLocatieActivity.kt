/*
 * Shows one perfume location, a pallet or a shelf, loaded through Api.parfumLocatie: a main card
 * with the location's actions and a list of its boxes. onResume registers the hardware scanner and
 * calls incarca. incarca runs the request on a background thread, then arata rebuilds the content
 * of binding.box on the UI thread. The actions live in ParfumActiuni, which gets callbacks for
 * progress, reload and opening the camera. Scans go first to a destination pending in
 * ParfumActiuni, otherwise they open a box.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Detaliul unui palet sau raft de parfum: cutiile lui și acțiunile locației. Extras: `cod`, opțional `nume`. */
class ParfumLocatieActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding
    /**
     * Created in onCreate; onScan and every action button use it, so scans are only handled after
     * onCreate.
     */
    internal lateinit var actiuni: ParfumActiuni
    /**
     * The trimmed "cod" extra; when blank, incarca shows the error card and makes no request.
     */
    private var cod = ""
    /**
     * Starts as the "nume" extra or the code, then arata replaces it with the name returned by the
     * server.
     */
    private var nume = ""
    /**
     * Request generation: each incarca increments it, and a response whose captured value no
     * longer matches is dropped. Example: two quick reloads get g=1 and g=2; the answer for 1
     * arriving last is ignored.
     */
    private var gen = 0
    /**
     * Count of operations in progress; the spinner stays visible while it is above zero.
     */
    private var inZbor = 0
    private var scanReceiver: BroadcastReceiver? = null

    /**
     * Only a RESULT_OK result carrying a "code" extra reaches onScan; cancelling the camera does
     * nothing.
     */
    private val cameraScan: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) r.data?.getStringExtra("code")?.let { onScan(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The overlay is applied before inflation so the inflated views pick up its attributes.
        theme.applyStyle(R.style.ThemeOverlay_FeParfum, true)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ParfumStil.pregatesteActiuni(this, binding)
        cod = intent.getStringExtra("cod").orEmpty().trim()
        nume = intent.getStringExtra("nume")?.takeIf { it.isNotBlank() } ?: cod
        binding.title.text = nume
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        actiuni = ParfumActiuni(this, { progres(it) }, { incarca() }, { deschideCamera() })
    }

    override fun onResume() {
        // Reloads on every resume so changes made in the box screens show up on return; the
        // receiver lives only between onResume and onPause.
        super.onResume(); scanReceiver = HardwareScan.register(this) { onScan(it) }; incarca()
    }

    override fun onPause() {
        super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null
    }

    private fun deschideCamera() =
        cameraScan.launch(Intent(this, CameraScanActivity::class.java).putExtra("doar_parfum", true))

    private fun progres(on: Boolean) {
        // Example: two starts give 2, one finish leaves 1 and the spinner still visible; the value
        // never drops below zero.
        inZbor = if (on) inZbor + 1 else maxOf(0, inZbor - 1)
        binding.progress.isVisible = inZbor > 0
    }

    private fun incarca() {
        if (cod.isBlank()) { arata(null, "Cod: lipsă"); return }
        val g = ++gen; progres(true)
        thread {
            // runCatching turns any exception, network or parsing, into a failure shown as an
            // error card.
            val r = runCatching { Api.parfumLocatie(this, cod) }
            runOnUiThread {
                // Always called, even for stale responses, so inZbor stays balanced.
                progres(false)
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                r.onSuccess { arata(it, null) }.onFailure { arata(null, it.message ?: "Eroare") }
            }
        }
    }

    private fun arata(j: JSONObject?, eroare: String?) {
        binding.box.removeAllViews()
        val l = j?.optJSONObject("locatie")
        // The name from the server overrides the title and the name passed to actions.
        l?.txt("nume")?.let { nume = it; binding.title.text = it }
        val card = ParfumStil.card(this, 20, 6, 14, 4)
        card.addView(ParfumStil.text(this, nume, 24f, Pal.c(R.color.ink1), true))
        if (l == null) {
            card.addView(ParfumStil.text(this, eroare ?: "Eroare", 15f, Pal.c(R.color.textSub)).apply { gravity = Gravity.CENTER })
            card.addView(ParfumStil.buton(this, "Reîncarcă", ParfumStil.Ton.TONAL) { incarca() })
            ParfumStil.primulCard(this, binding.box, card); return
        }
        val tip = l.txt("tip")
        val arr = j.optJSONArray("cutii")
        // Count from the box array when present, otherwise the location's "cutii" field. Example:
        // 3 entries gives 3; no array and "cutii":5 gives 5.
        val cutii = arr?.length() ?: l.optInt("cutii")
        card.addView(ParfumStil.pastila(this, "${if (tip == "raft") "Raft" else "Palet"} · Cutii: $cutii",
            Pal.c(R.color.fe_parfum_raft_bg), Pal.c(R.color.fe_parfum_raft_text)))
        // Name of the shelf the pallet sits on, or its code; null when it is not on a shelf.
        val peRaft = l.optJSONObject("pe_raft")?.let { it.txt("nume") ?: it.txt("cod") }
        Parfum.undeSta(l)?.let { card.addView(ParfumStil.text(this, it, 15f, Pal.c(R.color.violetText), true)) }
        // Code captured for the button lambdas.
        val c = cod
        if (cutii > 0) card.addView(ParfumStil.rand(this,
            ParfumStil.buton(this, "Mută tot", ParfumStil.Ton.PLIN, R.drawable.fe_parfum_ic_muta) { actiuni.mutaTot(c, nume, cutii) },
            ParfumStil.buton(this, "Golește", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_goleste) { actiuni.goleste(c, nume, cutii) }))
        // Only pallets can go on a shelf; the button either places it or takes it down from the
        // current shelf.
        if (tip == "palet") card.addView(ParfumStil.rand(this, if (peRaft == null)
            ParfumStil.buton(this, "Pune pe raft", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_pe_raft) { actiuni.peRaft(c, nume, null) }
        else ParfumStil.buton(this, "Ia de pe raft", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_de_pe_raft) { actiuni.peRaft(c, nume, peRaft) }))
        card.addView(ParfumStil.rand(this,
            ParfumStil.buton(this, "Redenumește", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_redenumeste) { actiuni.redenumeste(c, nume) },
            ParfumStil.buton(this, "Etichetă", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_eticheta) { Parfum.deschideEticheta(this, c, nume) }))
        // Deletion is offered only for an empty location and closes the screen through the
        // callback.
        if (cutii == 0) card.addView(ParfumStil.buton(this, "Șterge locația", ParfumStil.Ton.TONAL, R.drawable.fe_parfum_ic_sterge) {
            actiuni.sterge(c, nume) { finish() } })
        card.addView(ParfumStil.butonScan(this, ParfumStil.Ton.TONAL) { deschideCamera() })
        ParfumStil.primulCard(this, binding.box, card)
        binding.box.addView(ParfumStil.sectiune(this, "Cutii"))
        if (arr == null || arr.length() == 0) { binding.box.addView(ParfumStil.gol(this, "Cutii: 0")); return }
        val lista = ParfumStil.cardLista(this)
        for (k in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val b = arr.optJSONObject(k) ?: continue
            // Subtitle: the summary lines after the first, joined with " · ".
            ParfumStil.adaugaRand(lista, ParfumStil.randLista(this, Parfum.rezumat(b),
                Parfum.linii(b).drop(1).joinToString(" · "), R.drawable.fe_parfum_ic_sticla) { deschideCutia(b.txt("cod").orEmpty()) })
        }
        binding.box.addView(lista, LinearLayout.LayoutParams(-1, -2))
    }

    private fun deschideCutia(c: String) {
        if (c.isNotBlank()) startActivity(Intent(this, ParfumCutieActivity::class.java).putExtra(ParfumCutieActivity.EXTRA_COD, c))
    }

    /** Scanare: întâi o destinație în curs de ales, apoi o cutie se deschide. */
    private fun onScan(raw: String) {
        val s = raw.trim()
        if (s.isEmpty()) return
        // A scan is first offered as a destination to an action waiting for one; only if refused
        // is it treated as a box.
        if (actiuni.primesteDestinatie(s)) return
        val cutie = Parfum.codCutieScanat(s)
        if (cutie != null) { Feedback.ok(this); deschideCutia(cutie); return }
        Feedback.warn(this)
        Toast.makeText(this, "Ignorat: ${s.uppercase(Locale.ROOT)} · scanează eticheta CUT- a cutiei", Toast.LENGTH_SHORT).show()
    }
}
