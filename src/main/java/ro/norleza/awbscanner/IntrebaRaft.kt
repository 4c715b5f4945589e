package ro.norleza.awbscanner

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Dialogul care cere raftul de pe care se scade restul unui SKU.
 * Cererile se pun intr-o coada si se intreaba pe rand, cate un dialog odata;
 * raftul se poate alege din butoane sau se poate scana.
 */
object IntrebaRaft {

    /** Un SKU care asteapta sa fie intrebat in dialog. */
    private class Cerere(
        val awb: String,
        val order: String,
        val c: JSONObject,
        val onNuGasesc: ((skuRaft: String, primShelf: String?) -> Unit)?,
        val onGata: (() -> Unit)?
    )

    private var dialog: AlertDialog? = null
    private val coada = ArrayDeque<Cerere>()
    private var laScan: ((String) -> Boolean)? = null
    private var altceva: ((String) -> Unit)? = null
    private var proprietar: WeakReference<Activity>? = null

    fun deschis(): Boolean = dialog?.isShowing == true

    /** Un cod scanat cat tine dialogul: TRUE daca l-a luat ca raft al cererii.
     *  Fara ecran viu, dialogul se inchide si codul nu e consumat. */
    fun primesteScan(code: String): Boolean {
        val a = proprietar?.get()
        if (a == null || a.isFinishing || a.isDestroyed) {
            inchide(null)
            return false
        }
        // The code is trimmed before it is matched against the shelf codes.
        return laScan?.invoke(code.trim()) ?: false
    }

    /** Inchide dialogul si goleste coada. Cu owner dat, doar daca dialogul
     *  apartine acelui ecran (sau nu mai are proprietar). */
    fun inchide(owner: Activity?) {
        val own = proprietar?.get()
        // A live screen other than owner holds the dialog, so this call does nothing. A cleared
        // reference does not block closing.
        if (owner != null && own != null && own !== owner) return
        runCatching { dialog?.dismiss() }
        dialog = null
        laScan = null
        altceva = null
        proprietar = null
        coada.clear()
    }

    /**
     * Cererile pentru acelasi SKU de raft (sau SKU, daca lipseste) se unesc
     * intr-una singura, cu restul adunat.
     */
    private fun grupeaza(cereri: JSONArray): List<JSONObject> {
        val pe = LinkedHashMap<String, JSONObject>()
        for (i in 0 until cereri.length()) {
            val r = cereri.optJSONObject(i) ?: continue
            // The key is lowercased, so sku_raft values that differ only in case are merged.
            val key = r.optString("sku_raft").ifBlank { r.optString("sku") }.lowercase()
            val grupat = pe[key]
            // Each group starts from a parsed copy, so adding up "rest" never changes the caller's
            // array. Example: "AB1" rest 2 and "ab1" rest 3 become one entry with rest 5 and the
            // other fields of the first entry.
            if (grupat == null) pe[key] = JSONObject(r.toString())
            else grupat.put("rest", grupat.optInt("rest") + r.optInt("rest"))
        }
        return pe.values.toList()
    }

    fun arata(
        a: Activity,
        awb: String,
        order: String,
        cereri: JSONArray,
        onNuGasesc: ((skuRaft: String, primShelf: String?) -> Unit)? = null,
        onGata: (() -> Unit)? = null,
        // Primeste codurile scanate in dialog care nu sunt rafturi ale cererii curente.
        onScanAltceva: ((String) -> Unit)? = null
    ) {
        // Alt ecran viu detine dialogul: il inchidem inainte de a-l prelua.
        if (proprietar?.get().let { it != null && it != a }) inchide(null)
        proprietar = WeakReference(a)
        // Without a new handler, the earlier altceva stays in place.
        if (onScanAltceva != null) altceva = onScanAltceva
        val fuzionate = grupeaza(cereri)
        fuzionate.forEachIndexed { i, r ->
            coada.addLast(Cerere(awb, order, r, onNuGasesc,
                if (i == fuzionate.lastIndex) onGata else null))
        }
        // While a dialog is already showing, new requests just wait in the queue.
        if (!deschis()) urmatorul()
    }

    private fun urmatorul() {
        // References to the finished dialog are cleared first. With an empty queue they stay null
        // and deschis() returns false.
        dialog = null
        laScan = null
        val a = proprietar?.get()
        if (a == null || a.isFinishing || a.isDestroyed) { inchide(null); return }
        val prim = coada.removeFirstOrNull() ?: return
        intreaba(a, prim)
    }

    private fun intreaba(a: Activity, cer: Cerere) {
        val r = cer.c
        val sku       = r.optString("sku")
        val skuRaft   = r.optString("sku_raft").ifBlank { sku }
        val rest      = r.optInt("rest")
        val primul    = r.optJSONObject("primul")
        val optiuni   = r.optJSONArray("optiuni") ?: JSONArray()
        val faraRaft  = r.optJSONArray("fara_raft") ?: JSONArray()

        var busy = false
        var terminat = false   // cererea curenta s-a incheiat (scazuta, amanata sau abandonata)
        lateinit var dlg: AlertDialog

        fun gata() {
            // This guards against finishing twice, for example a button tapped right after "nu
            // gasesc".
            if (terminat) return
            terminat = true
            runCatching { dlg.dismiss() }
            cer.onGata?.invoke()
            urmatorul()
        }

        fun renunta() {
            // Cat o cerere e in curs, iesirea e ignorata.
            if (busy) return
            // Backing out empties the whole queue and never calls onGata.
            terminat = true
            Feedback.warn(a)
            android.widget.Toast.makeText(a, "Restul a r\u0103mas nesc\u0103zut \u2014 se poate alege mai t\u00e2rziu",
                android.widget.Toast.LENGTH_LONG).show()
            inchide(null)
        }

        fun trimite(kod: String, fara: Boolean = false, lipsuri: Boolean = false, auto: Boolean = false) {
            // O singura cerere odata.
            if (busy || terminat) return
            busy = true
            thread {
                val res = runCatching {
                    Api.pickRest(a, cer.awb, cer.order, skuRaft, kod, fara, lipsuri, automat = auto, qty = rest)
                }
                a.runOnUiThread {
                    // busy is cleared first so that, after a failure, the same dialog accepts a
                    // new choice.
                    busy = false
                    // The owning screen died while the request was running. This closes the dialog
                    // only if that screen still owns it.
                    if (a.isFinishing || a.isDestroyed) { inchide(a); return@runOnUiThread }
                    // Another screen took the dialog over while the request was running: the
                    // result belongs to a dialog that is gone and leaves the new one alone.
                    if (dialog !== dlg) return@runOnUiThread
                    res.onSuccess { b ->
                        val took = b.optInt("took")
                        if (took > 0) {
                            Feedback.ok(a)
                            toast(a, if (auto) "Sc\u0103zut: automat · $took buc"
                                     else "Sc\u0103zut: ${b.optString("shelf")} · $took buc")
                        }
                        val ramas = rest - took
                        // De pe un raft ales a ramas rest: se intreaba din nou pentru restul ramas.
                        if (auto || kod.isBlank() || ramas <= 0) {
                            gata()
                        } else {
                            // terminat is set here rather than calling gata(), so onGata does not
                            // fire yet. The remainder goes to the front of the queue with the same
                            // onGata and is asked before any other SKU. Example: rest 5, took 3
                            // gives a new request with rest 2 and "primul" set to the chosen shelf
                            // with its code and took 3.
                            terminat = true
                            runCatching { dlg.dismiss() }
                            coada.addFirst(Cerere(cer.awb, cer.order,
                                JSONObject().put("sku", sku).put("sku_raft", skuRaft).put("rest", ramas)
                                    .put("optiuni", b.optJSONArray("optiuni") ?: JSONArray())
                                    .put("fara_raft", b.optJSONArray("fara_raft") ?: JSONArray())
                                    .put("primul", JSONObject().put("name", b.optString("shelf")).put("code", kod).put("took", took)),
                                cer.onNuGasesc, cer.onGata))
                            urmatorul()
                        }
                    }.onFailure {
                        Feedback.error(a)
                        toast(a, it.message ?: "Eroare")
                        // Conflict pe rest: cererea se considera incheiata.
                        if (it is Api.ApiException && it.code == 409 &&
                            it.message?.startsWith("Rest:") == true) gata()
                    }
                }
            }
        }

        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 10))
        }

        box.addView(TextView(a).apply {
            text = "←  Înapoi"
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Pal.c(R.color.blueDeep))
            minHeight = dp(a, 44)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, dp(a, 16), dp(a, 4))
            // It is not focusable, so scanner keys go to the dialog's key listener.
            isFocusable = false
            isFocusableInTouchMode = false
            setOnClickListener { renunta() }
        })
        box.addView(TextView(a).apply {
            text = "Rest: ${skuRaft.uppercase()} · $rest buc"
            setTextColor(Pal.c(R.color.ink1)); textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
        })
        box.addView(TextView(a).apply {
            text = when {
                primul != null -> "Implicit: ${primul.optString("name")} · luat ${primul.optInt("took")}"
                r.optBoolean("implicit_gol") -> "Implicit: gol"
                else -> "Raft: de ales"
            }
            setTextColor(Pal.c(R.color.textSub)); textSize = 14f
            setPadding(0, dp(a, 2), 0, dp(a, 10))
        })

        // Rafturile cu marfa, cate doua pe rand; codurile lor se pot si scana.
        val inc = HashMap<String, JSONObject>()
        val stare = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
        }

        val optiuniLista = (0 until optiuni.length()).mapNotNull { optiuni.optJSONObject(it) }
        // Codes are keyed in lowercase so a scanned code matches regardless of case.
        optiuniLista.forEach { inc[it.optString("code").lowercase()] = it }
        optiuniLista.chunked(2).forEach { rand ->
            stare.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
                rand.forEach { o ->
                    addView(TextView(a).apply {
                        // Numele raftului mare, cantitatea mai mica dedesubt.
                        val sb = SpannableStringBuilder(o.optString("name"))
                        val start = sb.length
                        sb.append("\n${o.optInt("qty")} buc")
                        // The quantity line is drawn at 0.65 × 20sp, which is 13sp.
                        sb.setSpan(RelativeSizeSpan(0.65f), start, sb.length, 0)
                        text = sb
                        textSize = 20f
                        setTypeface(typeface, Typeface.BOLD)
                        gravity = Gravity.CENTER
                        minHeight = dp(a, 68)
                        setPadding(dp(a, 4), dp(a, 6), dp(a, 4), dp(a, 6))
                        setTextColor(-1)
                        background = GradientDrawable().apply {
                            setColor(0xFF00695C.toInt()); cornerRadius = dp(a, 10).toFloat()
                        }
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                            setMargins(dp(a, 3), dp(a, 3), dp(a, 3), dp(a, 3))
                        }
                        setOnClickListener { trimite(o.optString("code")) }
                        isFocusable = false
                        isFocusableInTouchMode = false
                    })
                }
                // An odd last row gets an empty spacer with the same weight, so the lone shelf
                // keeps half the width.
                if (rand.size == 1) addView(View(a),
                    LinearLayout.LayoutParams(0, 1, 1f).apply { setMargins(dp(a, 3), 0, dp(a, 3), 0) })
            })
        }
        if (optiuniLista.isEmpty()) {
            stare.addView(TextView(a).apply {
                text = "Rafturi: niciunul cu marf\u0103"
                setTextColor(Pal.c(R.color.textFaint)); textSize = 14f
                setPadding(0, dp(a, 6), 0, dp(a, 6))
            })
        }

        val scroll = ScrollView(a).apply {
            addView(stare)
            layoutParams = LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        box.addView(scroll)

        // Statiile fara raft, apoi scaderea automata si, optional, "nu gasesc".
        faraRaft.let { fr ->
            for (i in 0 until fr.length()) {
                val o = fr.optJSONObject(i) ?: continue
                // Un nume gol sau de tip "Fara raft" se inlocuieste cu numele statiei.
                val rawN = o.optString("name")
                // This also rejects the literal text "null", which optString can return.
                val name = rawN.takeIf { it.isNotBlank() && it != "null" && !it.startsWith("F\u0103r\u0103 raft", true) }
                val titlu = name?.uppercase()
                    ?: "F\u0102R\u0102 RAFT · ${o.optString("station")}"
                box.addView(buton(a, "$titlu · ${o.optInt("qty")} buc", 0xFFEF6C00.toInt()) {
                    trimite(o.optString("code"), fara = true)
                })
            }
        }
        box.addView(buton(a, "AUTOMAT · pe traseu", Pal.c(R.color.sub2)) { trimite("", auto = true) })
        cer.onNuGasesc?.let { ngf ->
            box.addView(buton(a, "NU G\u0102SESC MARFA", 0xFFB71C1C.toInt()) {
                // Taps are ignored while a request is in flight or after this request has ended.
                if (busy || terminat) return@buton
                // The primary shelf code is passed only if it is non-blank, otherwise null.
                ngf(skuRaft, primul?.optString("code")?.takeIf { it.isNotBlank() })
                gata()
            })
        }

        box.addView(TextView(a).apply {
            text = "Alege raftul sau scaneaz\u0103-l"
            setTextColor(Pal.c(R.color.textFaint)); textSize = 13f
            setPadding(0, dp(a, 10), 0, 0)
        })

        dlg = AlertDialog.Builder(a)
            .setView(box)
            .setCancelable(false)
            .create()

        // Scanerul tasteaza codul: caracterele se strang pana la Enter.
        val buf = StringBuilder()
        fun inghite(kod: String) {
            // A blank line is ignored. A code that laScan does not take as one of the current
            // shelves goes to altceva if that is set, and otherwise is dropped.
            if (!kod.isBlank() && laScan?.invoke(kod) != true) altceva?.invoke(kod)
        }
        dlg.setOnKeyListener { _, keyCode, ev ->
            if (ev.action != KeyEvent.ACTION_UP) return@setOnKeyListener keyCode != KeyEvent.KEYCODE_BACK
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> renunta()
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    val s = buf.toString().trim(); buf.clear(); inghite(s)
                }
                else -> {
                    val ua = ev.unicodeChar
                    // Non-printing keys such as shift have unicodeChar 0 and are skipped, so only
                    // real characters end up in the scanned code.
                    if (ua > 0) buf.append(ua.toChar())
                }
            }
            true
        }

        // Un cod scanat care e raft al cererii se trimite direct.
        laScan = { kod ->
            inc[kod.lowercase()]?.let { trimite(it.optString("code")); true } ?: false
        }

        // dialog is assigned before show() so that deschis() and primesteScan see it.
        dialog = dlg
        dlg.show()
    }

    /**
     * The result is truncated to whole pixels. Example: 16 dp at density 2.0 gives 32 px, and 14
     * dp at density 1.5 gives 21 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()
    private fun toast(a: Activity, m: String) {
        android.widget.Toast.makeText(a, m, android.widget.Toast.LENGTH_SHORT).show()
    }

    private fun buton(a: Activity, mesaj: String, culoare: Int, click: () -> Unit): TextView {
        return TextView(a).apply {
            text = mesaj; setTextColor(-1); textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = dp(a, 52)
            setPadding(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 6))
            background = GradientDrawable().apply { setColor(culoare); cornerRadius = dp(a, 10).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 8) }
            // Fara focus, ca tastele scanerului sa ajunga la dialog.
            isFocusable = false
            isFocusableInTouchMode = false
            setOnClickListener { click() }
        }
    }
}
