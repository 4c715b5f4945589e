/*
 * Handles a scan request that the server answers with a 409, asking either where the goods come
 * from or whether they are the same goods, by showing a dialog and repeating the request with the
 * answer. cuSursa is the entry point: it runs the caller's request on a worker thread, then on the
 * UI thread hands a 409 to aceeasiMarfa or dialog, which rerun the same request and report through
 * ok or esec. A chosen source is kept for ten minutes in a shared map keyed by shelf and SKU. The
 * "same goods" answer reaches the request only through a ThreadLocal that parametruAceeasi reads
 * on the requesting thread.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Sursa mărfii la scanare: când serverul răspunde 409 cu `cere_sursa`, operatorul alege
 * de unde vine marfa; cu `intreaba_aceeasi_marfa` confirmă dacă e aceeași marfă.
 * Alegerea se ține minte scurt pe cheia raft|sku; un 400 pe o alegere ținută minte o uită.
 */
object SursaMarfa {

    /** Cât timp rămâne valabilă o alegere de sursă ținută minte. */
    private const val TINE_MINTE_MS = 10 * 60 * 1000L
    /**
     * Maps a key from cheie to the chosen source code and the time it was stored. Every access
     * holds the map's lock because it is read and written from the caller's thread, worker threads
     * and the UI thread.
     */
    private val alegeri = HashMap<String, Pair<String,Long>>()

    /**
     * The shelf is trimmed and the SKU is trimmed and lowercased, so " R1 " with "Abc" and "R1"
     * with "ABC " both give "R1|abc".
     */
    private fun cheie(raft: String, sku: String) =
        "${raft.trim()}|${sku.trim().lowercase()}"

    /**
     * An entry counts only while it is at most ten minutes old. For example, an entry stored at t
     * and read at t+600001 ms is removed and null is returned. Expired entries are dropped only
     * when they are looked up.
     */
    private fun amintita(k: String): String? = synchronized(alegeri) {
        val p = alegeri[k] ?: return null
        if (System.currentTimeMillis() - p.second > TINE_MINTE_MS) { alegeri.remove(k); return null }
        p.first
    }
    private fun tineMinte(k: String, s: String) { synchronized(alegeri) {
        alegeri[k] = s to System.currentTimeMillis()
    } }
    /**
     * The removed pair is returned, but callers here ignore it.
     */
    private fun uita(k: String): Pair<String, Long>? = synchronized(alegeri) { alegeri.remove(k) }

    /** Operatorul a renunțat la dialog: nimic scris. */
    class Anulat : Exception("renunțat · nimic scris")

    /** Corpul unui 409 care cere alegerea sursei, altfel null. */
    private fun cereSursa(e: Throwable?): JSONObject? {
        /**
         * Only a 409 whose body has cere_sursa true qualifies. Any other failure reaches esec
         * unchanged.
         */
        if (e !is Api.ApiException || e.code != 409) return null
        return e.body?.takeIf { it.optBoolean("cere_sursa") }
    }

    /**
     * Rulează [apel] cu sursa ținută minte (doar dacă [crestere]). Un 400 pe sursa ținută minte
     * o uită și reîncearcă fără sursă. Un 409 deschide întrebarea „aceeași marfă?” sau
     * dialogul de alegere a sursei, apoi reia apelul cu răspunsul ales.
     */
    fun cuSursa(
        a: Activity, raftCode: String, sku: String,
        apel: (String?) -> JSONObject,
        ok: (JSONObject) -> Unit, esec: (Throwable) -> Unit,
        contextNumarare: Boolean = false, crestere: Boolean = true
    ) {
        val k = cheie(raftCode, sku)
        // The map is consulted only when crestere is true. Otherwise the first call goes without a
        // source even if one is remembered.
        val dinMemorie = if (crestere) amintita(k) else null
        thread {
            var r = runCatching { apel(dinMemorie) }
            // A 400 sent with a remembered source is treated as that source being stale. It is
            // forgotten and the call is retried once with null, which may then return a 409 asking
            // again. A 400 without a remembered source goes straight to esec.
            if (dinMemorie != null && (r.exceptionOrNull() as? Api.ApiException)?.code == 400) {
                uita(k); r = runCatching { apel(null) }
            }
            a.runOnUiThread {
                val e = r.exceptionOrNull()
                if (e == null) { ok(r.getOrThrow()); return@runOnUiThread }
                val intreb = intreabaAceeasi(e)
                val cere = cereSursa(e)
                // A finishing or destroyed activity cannot host a dialog, so even a question-type
                // 409 is handed to esec.
                if (a.isFinishing || a.isDestroyed) { esec(e); return@runOnUiThread }
                when {
                    // The same-goods question is checked first, so a 409 carrying both flags opens
                    // only the question. The source passed on is dinMemorie, which may be null.
                    intreb != null ->
                        aceeasiMarfa(a, intreb, dinMemorie, apel, ok, esec)
                    cere != null ->
                        dialog(a, cere, contextNumarare, { cod ->
                            tineMinte(k, cod)
                            thread {
                                val r2 = runCatching { apel(cod) }
                                // Only a 400 forgets the choice; other failures keep it for the
                                // next scan of this shelf and SKU.
                                if ((r2.exceptionOrNull() as? Api.ApiException)?.code == 400)
                                    uita(k)   // sursa aleasă nu mai e valabilă
                                a.runOnUiThread {
                                    val intreb2 = intreabaAceeasi(r2.exceptionOrNull())
                                    // Only the same-goods question is reopened. A second 409
                                    // asking for a source after a choice has been made goes to
                                    // esec through fold.
                                    if (intreb2 != null && !a.isFinishing && !a.isDestroyed)
                                        aceeasiMarfa(a, intreb2, cod, apel, ok, esec)
                                    else r2.fold({ ok(it) }, { esec(it) })
                                }
                            }
                        }, { esec(Anulat()) })
                    else -> esec(e)
                }
            }
        }
    }

    /**
     * Întreabă dacă e aceeași marfă; răspunsul („da” / „nu”) pleacă la reluarea aceluiași apel,
     * cu aceeași sursă.
     */
    internal fun aceeasiMarfa(
        a: Activity, corp: JSONObject, sursa: String?,
        apel: (String?) -> JSONObject,
        ok: (JSONObject) -> Unit, esec: (Throwable) -> Unit
    ) {
        // An explicit source wins; otherwise the body's "sursa" field is used when it is not
        // blank. A missing field gives "" and therefore null.
        val s = sursa ?: corp.optString("sursa").takeIf { it.isNotBlank() }
        // Both a button and the cancel listener can fire, and decis lets only the first of them
        // act.
        var decis = false
        fun trimite(raspuns: String) {
            if (decis) return; decis = true
            thread {
                // cuRaspuns sets the answer on this worker thread for the duration of apel, so
                // parametruAceeasi adds aceeasi_marfa only if apel builds its request on this same
                // thread. Any failure, including another 409, goes to esec without a further
                // dialog.
                val r = runCatching { cuRaspuns(raspuns) { apel(s) } }
                a.runOnUiThread { r.fold({ ok(it) }, { esec(it) }) }
            }
        }
        fun renunta() { if (!decis) { decis = true; esec(Anulat()) } }
        AlertDialog.Builder(a)
            .setTitle("E ACEEAȘI MARFĂ?")
            .setMessage(corp.optString("intrebare"))
            .setPositiveButton("DA, E ACEEAȘI") { _, _ -> trimite("da") }
            .setNeutralButton("NU, ALTA") { _, _ -> trimite("nu") }
            .setNegativeButton("RENUNȚĂ") { _, _ -> renunta() }
            .setOnCancelListener { renunta() }
            .create().apply { setCanceledOnTouchOutside(false) }.show()
    }

    /** Parametrii de cerere pentru întrebarea „aceeași marfă”, cu răspunsul firului curent, dacă e. */
    fun parametruAceeasi(): String =
        "&intreaba_aceeasi=1" + (aceeasi.get()?.let { "&aceeasi_marfa=$it" } ?: "")
    private val aceeasi = ThreadLocal<String>()
    /**
     * The finally block clears the value even when apel throws, so later requests on this thread
     * do not carry a stale answer.
     */
    private fun cuRaspuns(raspuns: String, apel: () -> JSONObject): JSONObject {
        aceeasi.set(raspuns)
        return try { apel() } finally { aceeasi.remove() }
    }
    internal fun intreabaAceeasi(e: Throwable?): JSONObject? {
        if (e !is Api.ApiException || e.code != 409) return null
        return e.body?.takeIf { it.optBoolean("intreaba_aceeasi_marfa") }
    }

    /** Sufixul cu sursa folosită, pentru mesajul de după scanare. */
    fun sufix(resp: JSONObject): String {
        // A response without a "sursa" object gets an empty suffix.
        val s = resp.optJSONObject("sursa") ?: return ""
        val cod = s.optString("code")
        return buildString {
            append(" · sursa: ").append(numeSursa(s))
            // For a LOC- code with scazut 3 and neacoperit 2, the text ends with " (scăzut 3) ·
            // lipsă la sursă: 2". Missing numbers read as 0, so the shortage part is left out.
            if (cod.startsWith("LOC-", true)) append(" (scăzut ").append(s.optInt("scazut")).append(")")
            val n = s.optInt("neacoperit"); if (n > 0) append(" · lipsă la sursă: ").append(n)
        }
    }

    /** Sursa a fost aleasă de operator, nu automat. */
    fun aleasa(resp: JSONObject): Boolean = resp.optJSONObject("sursa")?.optBoolean("auto") == false

    /**
     * Fallback order is the name, then the station, then a station derived from a LOC- code, then
     * the raw code. The literal text "null" is treated as missing.
     */
    private fun numeSursa(s: JSONObject) = when (val cod = s.optString("code")) {
        "nou" -> "marfă nouă"
        "numarare" -> "numărătoare"
        else -> s.optString("nume").takeIf { it.isNotBlank() && it != "null" }
            ?: s.optString("statie").takeIf { it.isNotBlank() && it != "null" }?.let { "Fără raft · ${s.optString("statie")}" }
            ?: if (cod.startsWith("LOC-", true)) "Fără raft · ${statieDinCod(cod)}" else cod
    }

    /** „LOC-STATIE-NOUA” → „Statie Noua”. */
    private fun statieDinCod(c: String) = c.substring(4).split('-').filter { it.isNotBlank() }
        .joinToString(" ") { it.lowercase().replaceFirstChar { ch -> ch.uppercase() } }

    /**
     * Converts dp to pixels and truncates the result; at density 2.625, 18 dp becomes 47 px.
     */
    private fun Activity.dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * Dialogul „de unde vine marfa”: întâi sursele cu marfă, apoi cele care nu scad nimic.
     *
     * @param contextNumarare la numărare, numărătoarea apare prima între sursele fără scădere
     */
    internal fun dialog(
        a: Activity, corp: JSONObject, contextNumarare: Boolean,
        alege: (String) -> Unit, renunta: () -> Unit
    ) {
        var decis = false   // o singură decizie (back + click pot veni amândouă)

        // antetul: raftul (numele, altfel codul), produsul și bucățile
        val raft = corp.optJSONObject("raft")
        // The shelf name is used unless it is blank or "null"; otherwise the code is used. With no
        // raft object the header shows an empty name.
        val nume = raft?.optString("name")?.takeIf { it.isNotBlank() && it != "null" } ?: raft?.optString("code").orEmpty()
        val cap = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(4))
        }
        (listOf("raft: $nume") + corp.optString("sku").uppercase().let { "produs: $it" } +
            "buc: ${corp.optInt("buc")}").forEach { t ->
            cap.addView(TextView(a).apply {
                text = t; setTextColor(Pal.c(R.color.ink1))
                textSize = 18f; setTypeface(typeface, Typeface.BOLD)
                setPadding(0, a.dp(2), 0, a.dp(2))
            })
        }
        val lista = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, a.dp(10), 0, 0)
        }
        // Only the option list sits inside the ScrollView, so the three header lines stay fixed
        // above a long list.
        cap.addView(ScrollView(a).apply { addView(lista) })

        // Uses AlertDialog as the receiver so that dismiss closes that dialog. Each option becomes
        // a rounded colored block whose click passes cod to alege.
        fun AlertDialog.buton(titlu: String, jos: String, culoare: Int, cod: String) {
            lista.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = a.dp(60); setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8))
                background = GradientDrawable().apply { setColor(culoare); cornerRadius = a.dp(12).toFloat() }
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = a.dp(8) }
                addView(TextView(a).apply {
                    text = titlu; setTextColor(Color.WHITE); textSize = 17f
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(a).apply {
                    text = jos; setTextColor(Color.WHITE); textSize = 14f
                })
                onClickOnce {
                    if (!decis) { decis = true; dismiss(); alege(cod) }   // doar primul click decide
                }
            })
        }

        // The dialog is created before the option blocks are added, because buton needs it in
        // order to dismiss it.
        val d = AlertDialog.Builder(a)
            .setTitle("DE UNDE VINE MARFA?")
            .setView(cap)
            .setNegativeButton("RENUNȚĂ") { _, _ -> if (!decis) { decis = true; renunta() } }
            .setOnCancelListener { if (!decis) { decis = true; renunta() } }
            .create()

        // 1) sursele care au marfa: rafturi, carantină, stații fără raft
        val optiuni = corp.optJSONArray("optiuni")
        if (optiuni != null) for (i in 0 until optiuni.length()) {
            val o = optiuni.optJSONObject(i) ?: continue
            val statie = o.optString("statie"); val carantina = o.optBoolean("carantina")
            val eRaft = o.optBoolean("raft")
            val eticheta = when {
                // A shelf uses its name, or its code and station when the name is blank.
                eRaft -> "RAFT " + o.optString("nume").ifBlank { o.optString("code") + " · " + statie }
                carantina -> "CARANTINĂ · $statie"
                else -> o.optString("nume")
                    .takeIf { it.isNotBlank() && it != "null" && !it.startsWith("Fără raft", true) }
                    ?.uppercase() ?: "FĂRĂ RAFT · $statie"
            }
            val titlu = eticheta + if (o.optBoolean("propria_statie")) " (stația raftului)" else ""
            // Shelves are blue, quarantine is brown and every other source is orange.
            val culoare = if (eRaft) 0xFF1565C0.toInt() else if (carantina) 0xFF6B5B2E.toInt() else 0xFFEF6C00.toInt()
            // This code is what alege receives, and cuSursa sends it with the request and
            // remembers it.
            d.buton(titlu, "are: ${o.optInt("qty")}", culoare, o.optString("code"))
        }

        // 2) sursele care nu scad nimic: marfă nouă, numărătoare, altele
        val fara = ArrayList<JSONObject>()
        corp.optJSONArray("fara_scadere")?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let(fara::add) }
        // sortBy is stable, so only "numarare" moves to the front and the other entries keep the
        // server's order.
        if (contextNumarare) fara.sortBy { o -> if (o.optString("code") == "numarare") 0 else 1 }   // numărătoarea prima
        fara.forEach { o ->
            val cod = o.optString("code")
            // Only the else branch below uses this label.
            val raft = o.optString("nume").ifBlank { cod }.uppercase()
            when (cod) {
                "nou" -> d.buton("MARFĂ NOUĂ", "container sau retur: nu scade nimic", 0xFF455A64.toInt(), cod)
                "numarare" -> d.buton("NUMĂRĂTOARE", "nu vine de nicăieri: nu scade nimic", 0xFF455A64.toInt(), cod)
                else -> d.buton(raft, "nu scade nimic", 0xFF455A64.toInt(), cod)
            }
        }
        // Touching outside does not close the dialog, so a decision comes only from a block,
        // RENUNȚĂ or back, which cancels and calls renunta.
        d.setCanceledOnTouchOutside(false)
        d.show()
    }
}
