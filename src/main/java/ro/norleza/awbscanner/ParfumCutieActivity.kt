/*
 * Shows one scanned perfume box and lets the user act on it. The box is loaded on a background
 * thread and rendered into a main card (code, state pill, location row, detail lines, action
 * buttons) plus an event history list. Every scan, from the hardware receiver or the camera
 * result, goes through onScan. A scan is debounced and filtered, and may first be claimed by
 * actiuni. A box code reloads the screen; any other code is looked up as a location and handed to
 * actiuni as an add or a move. Shared fields coordinate the threads: gen drops stale responses,
 * inZbor drives the spinner, and ocupat lets only one location scan run at a time.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import kotlin.concurrent.thread
import org.json.JSONObject
import java.util.Locale
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Detaliu cutie parfum. Scanarea unei cutii o încarcă; scanarea unei locații
 * mută cutia curentă acolo.
 */
class ParfumCutieActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding
    /**
     * Built in onCreate with callbacks for progress, reload and opening the camera; onScan offers
     * each accepted scan to it before anything else.
     */
    internal lateinit var actiuni: ParfumActiuni

    /**
     * Code being displayed; normalized in onCreate and replaced when a different box code is
     * scanned.
     */
    private var cod = ""
    /**
     * "cutie" object from the last successful render, null after an error screen; onScan reads it
     * to decide whether a location scan is a move.
     */
    private var cutie: JSONObject? = null
    /**
     * incarca compares it with the requested code: a failed reload of the same code only toasts
     * and keeps the rendered content.
     */
    private var randata: String? = null  // codul efectiv reflectat de ULTIMA randare
    /**
     * Bumped by every incarca; async callbacks capture it and discard their result if it changed,
     * so an older slow response cannot overwrite a newer one.
     */
    private var gen = 0
    /**
     * Number of operations in flight; the spinner stays visible while it is above zero.
     */
    private var inZbor = 0
    /**
     * True while a location scan is being resolved; every exit path clears it, directly or through
     * callbacks passed to actiuni.
     */
    internal var ocupat = false
    /**
     * Last scan code and its time, used by onScan to drop repeats within 350 ms.
     */
    private var ultimCod = ""
    private var ultimLa = 0L
    private var scanReceiver: BroadcastReceiver? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; a RESULT_OK with a "code" extra is routed through the same
     * onScan as hardware scans.
     */
    private val cameraScan: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) {
                r.data?.getStringExtra("code")?.let { onScan(it) }
            }
        }

    private fun dp(v: Int) = Parfum.dp(this, v)

    private fun color(id: Int) = Pal.c(id)

    internal fun toast(m: String, lung: Boolean = false) =
        Toast.makeText(this, m, if (lung) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The overlay is applied before inflation so the inflated views pick it up.
        theme.applyStyle(R.style.ThemeOverlay_FeParfum, true)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ParfumStil.pregatesteActiuni(this, binding)

        val raw = intent.getStringExtra(EXTRA_COD).orEmpty()
        // Recognized box codes use Parfum.codCutieScanat's result; anything else is trimmed and
        // uppercased with Locale.ROOT, so " ab12 " becomes "AB12" regardless of device language.
        cod = Parfum.codCutieScanat(raw) ?: raw.trim().uppercase(Locale.ROOT)
        binding.title.text = "Cutie"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        actiuni = ParfumActiuni(this, { progres(it) }, { incarca() },
            { deschideCamera() })
    }

    override fun onResume() {
        // The first load happens here rather than in onCreate, and it is repeated each time the
        // screen returns to the foreground.
        super.onResume(); scanReceiver = HardwareScan.register(this) { onScan(it) }; incarca()
    }
    override fun onPause() {
        // Unregistering means scans made while paused never reach this screen.
        super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null
    }

    private fun deschideCamera() =
        cameraScan.launch(Intent(this, CameraScanActivity::class.java).putExtra("doar_parfum", true))

    internal fun progres(on: Boolean) {
        // Clamped at zero so an extra "off" cannot go negative; with two loads running (2), one
        // finishing leaves 1 and the spinner stays.
        inZbor = if (on) inZbor + 1 else maxOf(0, inZbor - 1)
        binding.progress.isVisible = inZbor > 0
    }

    internal fun incarca() {
        if (cod.isBlank()) { arataEroare("Cod: lipsă"); return }
        // vizat and g snapshot the code and generation at request time, so the callback judges the
        // response against what was actually asked for.
        val vizat = cod; val g = ++gen; progres(true)
        thread {
            val rez = runCatching { Api.parfumCutie(this, vizat) }
            runOnUiThread {
                progres(false)
                // progres(false) runs before the staleness check so the counter stays balanced
                // even for discarded responses.
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                rez.onSuccess { randeaza(it) }.onFailure { e ->
                    val cached = randata == vizat
                    val msg = e.message ?: "Eroare"
                    if (cached) toast(msg) else arataEroare(msg)
                }
            }
        }
    }

    private fun codMare(t: String) = ParfumStil.text(this, t, 26f, color(R.color.ink1), true)
        .apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) }

    private fun arataEroare(m: String) {
        // Clearing cutie and randata makes a later location scan find no source, and makes the
        // next failed load show this error card again.
        cutie = null; randata = null; binding.box.removeAllViews()
        val card = ParfumStil.card(this, 20, 6, 14, 4)
        card.addView(codMare(cod))
        card.addView(ParfumStil.text(this, m, 15f, color(R.color.textSub)).apply {
            gravity = Gravity.CENTER; setPadding(dp(8), dp(16), dp(8), dp(16))
        }, LinearLayout.LayoutParams(-1, -2))
        card.addView(ParfumStil.buton(this, "Reîncarcă", ParfumStil.Ton.TONAL) { incarca() },
            LinearLayout.LayoutParams(-1, -2))
        ParfumStil.primulCard(this,binding.box, card)
    }

    private fun pastilaStare(stare: String?): View {
        // Known states map to colour pairs; null or any other state gets the neutral pair.
        val (bgId, fgId) = when (stare) {
            "depozitat" -> R.color.greenSoft to R.color.greenText
            "scos", "golit" -> R.color.amberSoft to R.color.softAmberText
            "anulat" -> R.color.dangerSoft to R.color.softDangerText
            else -> R.color.card2 to R.color.textSub
        }
        return ParfumStil.pastila(this, "Stare: ${Parfum.stare(stare)}", color(bgId), color(fgId), 14f)
    }

    private fun randeaza(j: JSONObject) {
        // Either object may be absent; the checks below depend on which ones are present.
        val cutie = j.optJSONObject("cutie"); val scentum = j.optJSONObject("scentum")
        this.cutie = cutie; randata = cod
        // A location is used only when the state is "depozitat"; a location object on any other
        // state is ignored.
        val locatie = cutie?.takeIf { it.txt("stare") == "depozitat" }?.optJSONObject("locatie")
        binding.box.removeAllViews()
        val card = ParfumStil.card(this, 20, 6, 14)

        // Cap: cod mare + stare cutie; apoi "Locație: <nume>" dacă e depozitată.
        card.addView(codMare(j.txt("cod") ?: cod))
        card.addView(pastilaStare(cutie?.txt("stare")), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6); bottomMargin = dp(4) })

        if (locatie != null) {
            // Tappable location — opens detail
            val locCod = locatie.txt("cod").orEmpty()
            val locNume = locatie.txt("nume") ?: locCod
            card.addView(ParfumStil.text(this, "Locație: $locNume  ›", 16f, color(R.color.violetText), true).apply {
                minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                background = ParfumStil.fondRand()
                setOnClickListener { deschideLocatia(locCod, locNume) }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // Detail lines come from the box when present, otherwise from "scentum".
        val detalii = cutie ?: scentum
        detalii?.let { jo -> Parfum.linii(jo, true).forEach { l ->
            card.addView(ParfumStil.text(this, l, 15f, color(R.color.ink1)).apply {
                setPadding(0, dp(2), 0, dp(2))
            })
        } }
        scentum?.txt("avertisment")?.let { card.addView(ParfumStil.text(this, it, 14f, color(R.color.softAmberText), true).apply { setPadding(0, dp(6), 0, 0) }) }
        j.txt("scentum_eroare")?.let { card.addView(ParfumStil.text(this, it, 14f, color(R.color.softDangerText), true).apply { setPadding(0, dp(6), 0, 0) }) }

        // Collects the action rows; it is attached to the card only if something was added.
        val acc = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; ParfumStil.spatiere(this, dp(8)) }
        when {
            // Cutie depozitată: Mută + scanare pe un rând, apoi scoaterile
            cutie != null && locatie != null -> {
                val locC = locatie.txt("cod").orEmpty(); val locN = locatie.txt("nume") ?: locC
                acc.addView(ParfumStil.rand(this,
                    ParfumStil.buton(this, "Mută", ParfumStil.Ton.PLIN, R.drawable.fe_parfum_ic_muta) { actiuni.muta(cutie, locC, locN) },
                    ParfumStil.butonScan(this, ParfumStil.Ton.TONAL) { deschideCamera() }))
                val pe = mutableListOf<View>(ParfumStil.buton(this, "Scoate cutia", ParfumStil.Ton.TONAL) { actiuni.scoateCutia(cutie) })
                // Removing vials is offered only when the location's "tip" is "raft".
                if (locatie.txt("tip") == "raft")
                    pe += ParfumStil.buton(this, "Scoate flacoane", ParfumStil.Ton.TONAL) { actiuni.scoateFlacoane(cutie) }
                acc.addView(ParfumStil.rand(this, *pe.toTypedArray()))
                if (Prefs.isAdmin(this)) acc.addView(ParfumStil.rand(this,
                    ParfumStil.buton(this, "Corectează", ParfumStil.Ton.TONAL) { actiuni.corecteaza(cutie) },
                    ParfumStil.buton(this, "Anulează", ParfumStil.Ton.TONAL) { actiuni.anuleaza(cutie) }))
            }
            // A missing box or a "scos"/"anulat" box gets a scan prompt; other states, such as
            // "golit" or a "depozitat" box without a location object, get no action buttons.
            cutie == null || cutie.txt("stare") in setOf("scos", "anulat") -> {
                acc.addView(ParfumStil.text(this, "Adăugare: scanează un palet sau un raft", 15f, color(R.color.ink1), true).apply { setPadding(0, dp(2), 0, dp(2)) })
                acc.addView(ParfumStil.butonScan(this, ParfumStil.Ton.PLIN, 56) { deschideCamera() }, LinearLayout.LayoutParams(-1, -2))
            }
        }
        // Alertele de unități presupuse, cu aceeași spațiere ca butoanele.
        if (cutie != null && cutie.txt("stare") == "depozitat") {
            // The container is added now and filled later by incarcaPresupuse, so its buttons
            // appear in this spot once loaded.
            val presCont = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; ParfumStil.spatiere(this, dp(8)) }
            acc.addView(presCont, LinearLayout.LayoutParams(-1, -2))
            incarcaPresupuse(cutie.txt("cod") ?: cod, presCont)
        }
        if (acc.childCount > 0) card.addView(acc, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        ParfumStil.primulCard(this,binding.box, card)
        binding.box.addView(ParfumStil.sectiune(this, "Istoric"))
        // A missing or empty array shows a placeholder; entries that are not objects are skipped.
        val ev = j.optJSONArray("evenimente")
        if (ev == null || ev.length() == 0) binding.box.addView(ParfumStil.gol(this, "Evenimente: 0"), LinearLayout.LayoutParams(-1, -2))
        else {
            val card = ParfumStil.cardLista(this)
            for (k in 0 until ev.length()) {
                val e = ev.optJSONObject(k) ?: continue
                ParfumStil.adaugaRand(card, Parfum.randEveniment(this, e, false))
            }
            binding.box.addView(card, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Încarcă unitățile presupuse pentru cutia reală și adaugă câte un buton
     * de schimbare pentru fiecare, cu textul »Lipsește fizic«.
     */
    private fun incarcaPresupuse(reala: String, cont: LinearLayout) {
        // Reads gen without bumping it, so any reload started before the reply arrives makes these
        // buttons be discarded with the old render.
        val g = gen
        thread {
            // A failed call or a missing "presupuse" array both yield null, and nothing is shown.
            val arr = runCatching { Api.alertaPresupuse(this, reala).optJSONArray("presupuse") }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed || g != gen || arr == null) return@runOnUiThread
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    val presupusa = p.optString("cod"); if (presupusa.isBlank()) continue
                    // Long labels are allowed up to four lines by adjusting the button's last
                    // TextView child.
                    cont.addView(ParfumStil.buton(this,
                        "Lipsește fizic → luată la cererea #${p.optInt("cerere")} (în locul $presupusa)",
                        ParfumStil.Ton.TONAL) {
                        dialogSchimba(reala, presupusa, p.optString("loc_nume"))
                    }.apply {
                        (getChildAt(childCount - 1) as? TextView)?.maxLines = 4
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }
        }
    }

    /** Schimbul efectiv (după avertisment), cu o reîncercare la codul -1
     *  folosind aceeași cheie de operație. */
    internal fun dialogSchimba(reala: String, presupusa: String, locNume: String) {
        // The " pe <name>" suffix is added only when a location name was given.
        val destinatar = locNume.takeIf { it.isNotBlank() }?.let { " pe $it" }.orEmpty()
        AlertDialog.Builder(this)
            .setMessage("Scot $reala și pun înapoi $presupusa$destinatar?")
            .setPositiveButton("Da") { _, _ ->
                val token = Api.opNou(); progres(true)
                thread {
                    var rez = runCatching { Api.alertaSchimba(this, presupusa, reala, token) }
                    val primaEroare = rez.exceptionOrNull()
                    // At most one retry, after 1.5 s on the worker thread, and only for an
                    // ApiException with code -1; any other error goes straight to the UI.
                    if (primaEroare is Api.ApiException && primaEroare.code == -1) {
                        Thread.sleep(1500); rez = runCatching {
                            Api.alertaSchimba(this, presupusa, reala, token) }
                    }
                    runOnUiThread {
                        progres(false)
                        // Unlike incarca there is no generation check; on success the screen
                        // reloads to show the change.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        rez.onSuccess {
                            Feedback.ok(this)
                            toast("Corectat la cererea #${it.optInt("cerere")}: " +
                                "${it.optString("repusa")} pus înapoi, ${it.optString("scoasa")} scos", lung = true)
                            incarca()
                        }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare", lung = true) }
                    }
                }
            }
            .setNegativeButton("Nu", null).show()
    }

    private fun deschideLocatia(locCod: String, locNume: String) {
        // Without a location code there is nothing to open.
        if (locCod.isBlank()) return
        startActivity(Intent(this, ParfumLocatieActivity::class.java)
            .putExtra("cod", locCod)
            .putExtra("nume", locNume))
    }

    /**
     * Cod scanat din ecranul cutiei: o cutie se încarcă, o locație mută
     * cutia curentă acolo.
     */
    private fun onScan(raw: String) {
        val codScanat = raw.trim()
        if (codScanat.isEmpty()) return
        val acum = SystemClock.elapsedRealtime()
        // Same code (ignoring case) within 350 ms of the last accepted scan is dropped without
        // updating the time: scans at 1000, 1200 and 1400 ms process the first and the third.
        if (codScanat.equals(ultimCod, ignoreCase = true) && acum - ultimLa < 350) return
        ultimCod = codScanat; ultimLa = acum
        // Codurile neacceptate se ignoră, cu avertizare.
        if (!Parfum.codParfumAcceptat(codScanat)) {
            Feedback.warn(this)
            toast("Ignorat: $codScanat · scanează eticheta CUT- a cutiei", lung = false)
            return
        }
        // Acțiunea în curs poate consuma scanul ca destinație.
        if (actiuni.primesteDestinatie(codScanat)) return
        // A box code switches the display if it differs, and reloads in either case.
        Parfum.codCutieScanat(codScanat)?.let { scanCut ->
            if (scanCut != cod) { cod = scanCut; Feedback.ok(this) }
            incarca(); return
        }
        // Only one location lookup at a time; further location scans are refused until ocupat is
        // cleared.
        if (ocupat) { Feedback.warn(this); toast("Scanare: în lucru"); return }
        ocupat = true
        // The box is captured now, so a reload during the lookup does not change which box is
        // moved.
        val reala = cod
        progres(true)
        thread {
            val rezLocatie = runCatching { Api.parfumLocatie(this, codScanat) }
            runOnUiThread {
                progres(false)
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A lookup failure ends the scan here, releasing ocupat and showing the error.
                val loc = rezLocatie.getOrElse {
                    ocupat = false; Feedback.error(this, "negasit")
                    toast(it.message ?: "Cod: $codScanat", lung = true); return@runOnUiThread
                }
                val ld = loc.optJSONObject("locatie")
                // Falls back to the scanned code, and then to the code as the name, when the
                // response lacks them.
                val entCod = ld?.txt("cod") ?: codScanat
                val entNume = ld?.txt("nume") ?: entCod
                // Locația curentă a cutiei, doar dacă e depozitată și e tot cutia afișată.
                val sursa = cutie?.takeIf { it.txt("stare") == "depozitat" && it.txt("cod") == reala }?.optJSONObject("locatie")
                // Without a confirmed current location, the scanned location is handed to actiuni
                // as the new placement.
                if (sursa == null) {
                    // Cutia nu are încă sursă sigură: scaner = intenția de a o muta aici.
                    actiuni.adaugaScanata(entCod, entNume, reala) { ocupat = false }
                } else {
                    // Scanez CHIAR locația unde e depozitată cutia = nu-i nimic de mutat.
                    if (sursa.txt("cod").equals(entCod, ignoreCase = true)) {
                        ocupat = false
                        Feedback.warn(this, "deja")
                        toast("Cutie: deja pe $entNume", lung = false)
                        return@runOnUiThread
                    }
                    Feedback.warn(this)   // cutia e deja pe altă locație
                    // Falls back to the source's code when it has no name.
                    val srcNume = sursa.txt("nume") ?: sursa.txt("cod").orEmpty()
                    // ocupat stays set until actiuni calls the confirm path's completion or the
                    // cancel callback.
                    actiuni.dialogAltaLocatie(reala, srcNume, entNume,
                        { actiuni.trimiteMutare(reala, srcNume, entCod, entNume) { ocupat = false } },
                        { ocupat = false })
                }
            }
        }
    }

    /**
     * Intent extra key read in onCreate for the box code.
     */
    companion object { const val EXTRA_COD = "cod" }
}
