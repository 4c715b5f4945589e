/*
 * Turns a server refusal for a cancelled shipping label into a blocking red full-screen alarm. The
 * two din functions recognise the refusal: a 409 ApiException whose message starts with PREFIX.
 * They split it into a message and an optional good label, and attach the parcel details that
 * detaliiDin reads from the server JSON. arata builds the whole view tree in code and shows it in
 * a fullscreen dialog that cannot be cancelled. It then starts an Alarma that repeats sound and
 * vibration every 3 seconds on the main looper until the button dismisses the dialog, which also
 * runs the caller's onScos.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Ecranul pentru un colet cu etichetă anulată: ecran plin roșu, text mare,
 * bipuri și vibrație, și trebuie apăsat „Am scos coletul" ca să dispară.
 */
object EtichetaAnulata {

    // Prefixul erorii de la backend (răspuns 409).
    const val PREFIX = "eticheta_anulata"

    // Eticheta bună, dacă mesajul de refuz o conține.
    private val reBuna = Regex("""[Ee]ticheta bun[aă][^:]*:\s*([A-Za-z0-9-]{6,})""")

    // Text curățat; null, gol sau „null" devin șir gol.
    private fun s(v: Any?) = (v as? String)?.trim().orEmpty()
        .takeUnless { it.isBlank() || it == "null" }.orEmpty()

    /**
     * Contextul coletului scanat, afișat pe ecranul de alarmă.
     */
    data class Detalii(
        val poz: Int = 0,          // a câta etichetă din comandă
        val din: Int = 0,          // comanda are atâtea
        val client: String = "",   // numele clientului
        val oras: String = "",
        val curier: String = "",   // curierul de pe etichetă
        val coletK: Int = 0,       // al câtelea colet
        val coleteN: Int = 0,      // din atâtea
        val magazin: String = "",
        val produse: List<String> = emptyList(), // ce intră în colet, ca să-l aleagă din teanc
    )

    /**
     * Each value falls back through several JSON shapes. The name is tried from customer.name,
     * then customer as a plain string, then customer_name, then address.name. The address comes
     * from the top-level "address" or else customer.address. When customer is an object, s() turns
     * it into an empty string, so that branch falls through.
     */
    fun clientDin(j: JSONObject): Pair<String, String> {
        val cust = j.optJSONObject("customer")
        val addr = j.optJSONObject("address") ?: cust?.optJSONObject("address")
        val nume = s(cust?.opt("name"))
            .ifBlank { s(j.opt("customer")) }
            .ifBlank { s(j.opt("customer_name")) }
            .ifBlank { s(addr?.opt("name")) }
        // The city follows the same pattern: top-level city, then address.city, then
        // customer.city, or empty if none is set.
        val oras = s(j.opt("city")).ifBlank { s(addr?.opt("city")) }.ifBlank { s(cust?.opt("city")) }
        return nume to oras
    }

    /**
     * Curierul scris pe etichetă.
     */
    fun curierDin(j: JSONObject): String {
        // The courier is taken from curier_eticheta, then courier, and finally from the nested
        // eticheta_scanata object.
        var c = s(j.opt("curier_eticheta")).ifBlank { s(j.opt("courier")) }
        if (c.isBlank()) c = s(j.optJSONObject("eticheta_scanata")?.opt("courier"))
        return c
    }

    /**
     * Scoate detaliile din răspunsul serverului. items au forma
     * {sku, title, qty}.
     */
    fun detaliiDin(j: JSONObject?, poz: Int = 0, din: Int = 0): Detalii? {
        // With a null response no details exist, so the caller's Refuz keeps det null and the
        // screen shows only the AWB lines.
        if (j == null) return null
        val (client, oras) = clientDin(j)
        val items = j.optJSONArray("items")
        // Entries in items that are not objects are dropped, and a missing qty counts as 1.
        val produse = (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }
            .map { produs(it.optString("sku"), it.optString("title"), it.optInt("qty", 1)) }
        // For coletK and coleteN, a value of 0 means unknown. The first key is used only when it
        // is positive, otherwise the fallback key is read.
        return Detalii(
            poz = poz,
            din = din,
            client = client,
            oras = oras,
            curier = curierDin(j),
            coletK = j.optInt("parcel_index", 0).takeIf { it > 0 } ?: j.optInt("colet_seq", 0),
            coleteN = j.optInt("labels", 0).takeIf { it > 0 } ?: j.optInt("parcels", 0),
            magazin = s(j.opt("store")),
            produse = produse,
        )
    }

    /**
     * O linie de produs, compactă: „SKU · Titlu ×2", cu titlul tăiat.
     */
    fun produs(sku: String, titlu: String, qty: Int): String {
        // Titles longer than 38 characters are cut to 36 plus an ellipsis. For example, a
        // 50-character title becomes 37 characters.
        val t = titlu.trim().let { if (it.length > 38) it.take(36).trimEnd() + "…" else it }
        // Blank parts are dropped, so an empty SKU leaves only the title, without a separator.
        val nume = listOf(sku.trim(), t).filter { it.isNotBlank() }.joinToString(" · ")
        // Example: ("A1", "Mug", 3) gives "A1 · Mug ×3", while a qty of 1 or less adds no suffix.
        return nume + if (qty > 1) " ×$qty" else ""
    }

    /** Din "eticheta_anulata: &lt;mesaj&gt; [eticheta bună: AWB]" → (mesaj, awb nou). */
    data class Refuz(
        val cod: String,
        val comanda: String,
        val mesaj: String,
        val awbNou: String?,
        val det: Detalii? = null,
    )

    /**
     * Returns null unless the trimmed detail starts with PREFIX. This null is how callers tell
     * other errors apart.
     */
    fun din(detail: String?, cod: String = "", comanda: String = ""): Refuz? {
        val d = detail?.trim().orEmpty()
        if (!d.startsWith(PREFIX)) return null
        /**
         * Takes everything after the first colon. A bare prefix with nothing after it falls back
         * to MESAJ_IMPLICIT.
         */
        val mesaj = d.substringAfter(":", "").trim()
            .ifBlank { MESAJ_IMPLICIT }
        /**
         * Example: "eticheta_anulata: Refuzat. Eticheta buna: 12345678" gives that message and
         * awbNou "12345678". A candidate shorter than 6 characters leaves awbNou null.
         */
        val m = reBuna.find(mesaj)
        return Refuz(cod, comanda, mesaj, m?.groupValues?.get(1))
    }

    /**
     * Only an ApiException with code 409 is accepted. The parsed refusal then gets det attached
     * through copy.
     */
    fun din(err: Throwable?, cod: String = "", comanda: String = "", det: Detalii? = null): Refuz? {
        val ex = err as? Api.ApiException ?: return null
        if (ex.code != 409) return null
        return din(ex.message, cod, comanda)?.copy(det = det)
    }

    private const val MESAJ_IMPLICIT =
        "ETICHETĂ ANULATĂ — scoate coletul din teanc, NU-l preda curierului."

    /**
     * One handler on the main looper is shared by every Alarma. Each alarm removes only its own
     * tura, so stopping one alarm leaves another running.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Afișează fullscreen-ul roșu. [onScos] e apelat când ecranul dispare
     * (sau imediat, dacă nu e nimic de afișat).
     */
    fun arata(act: Activity, refuzuri: List<Refuz>, titlu: String = "ETICHETĂ ANULATĂ", onScos: () -> Unit = {}) {
        // Nothing is shown in this case, but onScos still runs so the caller's flow continues.
        if (refuzuri.isEmpty() || act.isFinishing || act.isDestroyed) {
            onScos(); return
        }
        val d = act.resources.displayMetrics.density
        // Converts dp values to pixels using the screen density.
        fun px(v: Int) = (v * d).toInt()
        val rosu = Color.rgb(0xC6, 0x28, 0x28)

        val ui = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(rosu)
            setPadding(px(20), px(32), px(20), px(24))
        }
        fun tv(s: String, size: Float, bold: Boolean = false, topPad: Int = 0) = TextView(act).apply {
            text = s
            textSize = size
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(0, px(topPad), 0, 0)
        }
        ui.addView(tv(titlu, 34f, bold = true))
        ui.addView(tv(
            if (refuzuri.size > 1) "${refuzuri.size} colete — NU le preda curierului.\nScoate-le din teanc."
            else "NU preda coletul curierului.\nScoate-l din teanc.",
            22f, bold = true, topPad = 12))

        // Ordonate după poziția etichetei în comandă, apoi după AWB.
        val ordine = refuzuri.sortedWith(
            compareBy({ it.det?.poz?.takeIf { p -> p > 0 } ?: Int.MAX_VALUE }, { it.cod })
        )
        // A white divider is added only before the second and later entries.
        ordine.forEachIndexed { i, r ->
            if (i > 0) {
                ui.addView(View(act).apply { setBackgroundColor(Color.WHITE) }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, px(2)).apply { topMargin = px(20) })
            }
            val det = r.det
            if (det != null && det.poz > 0) {
                ui.addView(tv("Eticheta ${det.poz}" + if (det.din > 0) " din ${det.din}" else "",
                    28f, bold = true, topPad = 16))
            }
            // Keeps the last four letters or digits of the scanned code. For example,
            // "RO-123-4567" shows "AWB …4567", and codes with fewer than 4 such characters get no
            // large line.
            val lab = r.cod.filter { it.isLetterOrDigit() }.takeLast(4)
            if (lab.length == 4) ui.addView(tv("AWB …$lab", 44f, bold = true, topPad = 4))
            if (det != null) {
                val cine = listOf(det.client, det.oras).filter { it.isNotBlank() }.joinToString(" · ")
                if (cine.isNotBlank()) ui.addView(tv(cine, 22f, bold = true, topPad = 4))
                // With an index and more than one parcel this shows "coletul 2/3". With only a
                // count it shows "3 colete". A single parcel adds nothing.
                val meta = listOfNotNull(
                    det.curier.takeIf { it.isNotBlank() }?.uppercase(),
                    if (det.coletK > 0 && det.coleteN > 1) "coletul ${det.coletK}/${det.coleteN}"
                    else if (det.coleteN > 1) "${det.coleteN} colete" else null,
                    det.magazin.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                if (meta.isNotBlank()) ui.addView(tv(meta, 18f, topPad = 4))
                if (det.produse.isNotEmpty()) {
                    // Shows at most 5 products. With 7, the list has 5 lines plus "+ încă 2".
                    val lista = det.produse.take(5).joinToString("\n") +
                        (det.produse.size - 5).takeIf { it > 0 }?.let { "\n+ încă $it" }.orEmpty()
                    ui.addView(tv(lista, 16f, topPad = 6))
                }
            }
            val ref = listOfNotNull(
                r.comanda.takeIf { it.isNotBlank() },
                r.cod.takeIf { it.isNotBlank() }?.let { "AWB scanat: $it" },
            )
            if (ref.isNotEmpty()) ui.addView(tv(ref.joinToString(" · "), 15f, topPad = 6))
            // Titlul „COMANDĂ…" înseamnă că e anulată comanda întreagă.
            val anulata = titlu.startsWith("COMANDĂ")
            // Three outcomes: a cancelled order with no good AWB, a good label or AWB to show in
            // large type, or no other label at all.
            if (anulata && r.awbNou == null) {
                ui.addView(tv("Comanda e anulată în Order Hub — nu o pregăți.", 18f, bold = true, topPad = 8))
            } else if (r.awbNou != null) {
                ui.addView(tv(if (anulata) "AWB bun:" else "Eticheta bună:", 20f, topPad = 8))
                // AWB-ul nou poate fi selectat și copiat.
                ui.addView(tv(r.awbNou, 36f, bold = true).apply { setTextIsSelectable(true) })
            } else {
                ui.addView(tv("Comanda nu are altă etichetă — cere una nouă în Order Hub.",
                    18f, bold = true, topPad = 8))
            }
        }
        // The raw server message appears only for a single refusal without a good label. It is
        // skipped when the message already contains the phrase the fallback lines use.
        if (refuzuri.size == 1 && refuzuri[0].awbNou == null
            && !refuzuri[0].mesaj.contains("Order Hub")) {
            ui.addView(tv(refuzuri[0].mesaj, 16f, topPad = 12))
        }
        // The dialog is created before the button so the click listener can dismiss it.
        val d2 = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        ui.addView(Button(act).apply {
            text = "Am scos coletul"
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(rosu)
            setBackgroundColor(Color.WHITE)
            minHeight = px(72)
            setOnClickListener { d2.dismiss() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = px(32) })

        val scroll = ScrollView(act).apply {
            setBackgroundColor(rosu)
            isFillViewport = true
            addView(ui)
        }

        // Alarma (tonuri + vibrație) ține până se închide dialogul.
        d2.apply {
            setContentView(scroll)
            // Back and outside touches cannot close the dialog, so the button is the only way out,
            // and the flag keeps the screen awake while it is shown.
            setCancelable(false)
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        val alarma = Alarma(act)
        // Set before show: dismissing stops the alarm first and then hands control back through
        // onScos.
        d2.setOnDismissListener { alarma.opreste(); onScos() }
        d2.show()
        // The first round is posted right after the dialog appears and later rounds follow every 3
        // seconds.
        alarma.porneste()
    }

    /**
     * Repetă sunetul și vibrația la fiecare 3 secunde, până la oprire.
     */
    private class Alarma(val act: Activity) {
        /**
         * Becomes false in opreste, so a round that is already running returns without
         * rescheduling.
         */
        @Volatile var activ = true

        /**
         * Posts the first round without delay. Later rounds come from tura itself.
         */
        fun porneste() = mainHandler.post(tura)

        fun opreste() {
            activ = false
            mainHandler.removeCallbacks(tura)
        }

        val tura = object : Runnable {
            override fun run() {
                // A destroyed screen takes its dialog away without a dismiss, so it ends the alarm
                // too.
                if (!activ || act.isDestroyed) return
                // Sunetul configurat pentru eticheta-anulata; altfel tonuri sintetice.
                if (!Sunete.canta(act, "eticheta-anulata")) tonuri()
                // Vibration happens every round, whether the configured sound or the synthetic
                // tones played.
                vibreaza()
                // The round reschedules itself and stops through opreste() or a destroyed screen.
                mainHandler.postDelayed(this, 3_000)
            }
        }

        /**
         * Each round creates a new generator and plays four 220 ms tones at 0, 300, 600 and 900
         * ms. It releases the generator at 1600 ms, after the last tone ends at 1120 ms.
         * runCatching swallows any failure here, including in the constructor.
         */
        private fun tonuri() = runCatching {
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            // patru bipuri la 300 ms
            for (i in 0 until 4) mainHandler.postDelayed(
                { runCatching { tg.startTone(53, 220) } },
                i * 300L
            )
            // release după ciclu
            mainHandler.postDelayed({ runCatching { tg.release() } }, 1_600)
        }

        private fun vibreaza() = runCatching {
            // From API 31 the vibrator comes from VibratorManager, and on older versions from the
            // legacy service.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (act.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            else
                @Suppress("DEPRECATION") act.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // 0ms pauză, 400 vibrație, 150 pauză: trei pulsuri mari
            val pattern = longArrayOf(0, 400, 150, 400, 150, 400)
            // VibrationEffect exists from API 26. Older versions use the deprecated call that
            // takes the pattern directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            else @Suppress("DEPRECATION") v.vibrate(pattern, -1)
        }
    }
}
