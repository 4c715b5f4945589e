/*
 * Reports that goods are missing from a shelf. It first fetches the shelf on a background thread
 * to learn the system quantity for the SKU. It then builds a dialog where the user enters the
 * quantity found, and posts it to the server. The busy flag is shared by arata and submit, so only
 * one send is in flight at a time and no new dialog opens while one is sending; it is cleared on
 * the UI thread when the request ends. A 409 reply asking for confirmation opens a prompt that
 * resends the same payload with confirm set, and on success the caller's gata gets the server
 * reply after a toast summary and, for the alternate-shelf button, a list of other shelves.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.app.AlertDialog
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialogul "NU GĂSESC MARFA": cere cantitatea găsită pe raft și o trimite la server.
 * Pe "IAU DE PE ALT RAFT" arată după salvare unde mai e marfa.
 */
object LipsaMarfa {

    /** O singură trimitere în zbor, global. */
    @Volatile private var busy = false

    // varianta (ha-0517-...) -> codul de bază din grupul 1
    internal val VARIANTA = Regex("^(ha-\\d{3,5})-.+$", RegexOption.IGNORE_CASE)

    /**
     * @param sku         produsul căutat
     * @param raftCode    codul raftului scanat
     * @param raftNume    numele raftului, folosit dacă serverul nu dă altul
     * @param comenzi     perechi (order, code) trimise la server
     * @param context     "comanda", "problema" etc.; la primele două apare și "IAU DE PE ALT RAFT"
     * @param alteRafturi rafturi alternative locale (name, code, qty)
     * @param acoperire   comenzile de trimis în funcție de cantitatea găsită
     * @param sistemStiut cantitatea din sistem, dacă raftul nu o are pe sku
     * @param gata        apelat cu răspunsul serverului după salvare
     */
    fun arata(
        a: Activity,
        sku: String,
        raftCode: String,
        raftNume: String,
        comenzi: List<Pair<String, String>>,
        context: String,
        valComanda: Int? = null,
        alteRafturi: List<JSONObject> = emptyList(),
        acoperire: ((Int) -> List<Pair<String, String>>)? = null,
        sistemStiut: Int? = null,
        gata: (JSONObject) -> Unit,
    ) {
        // Opening is refused while a send from any dialog is pending, because busy belongs to the
        // whole object and not to one dialog.
        if (busy) { toast(a, "se trimite deja · așteaptă"); return }
        // The same id is reused for every submit from this dialog, including the confirmed resend
        // after a 409 and a retry after a network error.
        val clientId = UUID.randomUUID().toString()   // un id per deschidere a dialogului
        thread {
            // cantitatea din sistem vine de pe raft; fără răspuns de la raft rămâne necunoscută
            val shelf = runCatching { Api.shelfResolve(a, raftCode) }.getOrNull()
            // If the shelf request fails, sistem stays null even when sistemStiut is given; the
            // caller's value is used only when the shelf answered but lists no matching item. A
            // null sistem later shows "?" and removes the upper limit on the count.
            val sistem = shelf?.let { cifraDePeRaft(it, sku) ?: sistemStiut }
            a.runOnUiThread {
                // The fetch runs off the UI thread, so the activity may be gone when it ends; in
                // that case no dialog is built.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                // A blank name or the literal text "null" from the JSON falls back to the caller's
                // shelf name.
                val nume = shelf?.optString("name")?.takeIf { it.isNotBlank() && it != "null" } ?: raftNume
                dialog(a, clientId, sku, raftCode, nume, sistem, comenzi, context,
                    valComanda, alteRafturi, acoperire, gata)
            }
        }
    }

    /**
     * Cantitatea de pe raft pentru [sku]: potrivirea exactă are prioritate,
     * altfel se folosește codul de bază al variantei.
     */
    private fun cifraDePeRaft(j: JSONObject, sku: String): Int? {
        // With no items array the quantity is unknown, so null is returned.
        val items = j.optJSONArray("items") ?: return null
        val cod = sku.trim().lowercase()
        // For "HA-0517-x" the lowercased code is "ha-0517-x" and cu is "ha-0517"; an SKU that
        // doesn't match the pattern gives null, so only exact matches count.
        val cu = VARIANTA.matchEntire(cod)?.groupValues?.get(1)
        var peCod: Int? = null
        for (i in 0 until items.length()) {
            val f = items.optJSONObject(i) ?: continue
            val s = f.optString("sku").trim().lowercase()
            // An exact match returns at once, even if a base-code item came earlier; an item
            // without qty reads as 0.
            if (s == cod) return f.optInt("qty")
            // Base-code matches are only remembered; if several exist, the last one in the array
            // wins.
            if (cu != null && s == cu) peCod = f.optInt("qty")
        }
        return peCod
    }

    /**
     * Converts dp to pixels by truncation, e.g. 20 at density 2.625 gives 52.5, stored as 52.
     */
    private fun Int.dp(a: Activity) = (this * a.resources.displayMetrics.density).toInt()

    private fun dialog(
        a: Activity,
        clientId: String,
        sku: String,
        raftCode: String,
        raftNume: String,
        sistem: Int?,
        comenzi: List<Pair<String, String>>,
        context: String,
        valComanda: Int?,
        alteRafturi: List<JSONObject>,
        acoperire: ((Int) -> List<Pair<String, String>>)?,
        gata: (JSONObject) -> Unit,
    ) {
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(a), 8.dp(a), 20.dp(a), 4.dp(a))
        }
        fun linie(text: String) = TextView(a).apply {
            this.text = text
            setTextColor(Pal.c(R.color.ink1))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 2.dp(a), 0, 2.dp(a))
        }
        col.addView(linie("produs: ${sku.uppercase()}"))
        col.addView(linie("raft: $raftNume"))
        // An unknown system quantity is shown as "?".
        col.addView(linie("în sistem: ${sistem ?: "?"}"))
        // One order is shown by its first value, several only by their count, and an empty list
        // adds no line.
        if (comenzi.size == 1) col.addView(linie("comandă: ${comenzi[0].first}"))
        else if (comenzi.size > 1) col.addView(linie("comenzi: ${comenzi.size}"))
        col.addView(TextView(a).apply {
            text = "găsit pe raft:"
            setTextColor(Pal.c(R.color.sub2))
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 12.dp(a), 0, 6.dp(a))
        })
        // The count starts at "0"; select-all on focus lets the first digit typed replace it.
        val gasit = EditText(a).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setSingleLine()
            gravity = Gravity.CENTER
            textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Pal.c(R.color.ink1))
            setSelectAllOnFocus(true)
            setText("0")
            background = GradientDrawable().apply {
                setColor(Pal.c(R.color.inputBg))
                cornerRadius = 12.dp(a).toFloat()
                setStroke(1.dp(a), Pal.c(R.color.line3))
            }
            layoutParams = LinearLayout.LayoutParams(0, 60.dp(a), 1f).apply {
                setMargins(10.dp(a), 0, 10.dp(a), 0)
            }
        }
        gasit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // la editare se scoate marcajul de eroare
            override fun afterTextChanged(s: Editable?) {
                // Restores the normal colour and the 1 dp border that readCount replaced with a 2
                // dp red one.
                gasit.setTextColor(Pal.c(R.color.ink1))
                (gasit.background as? GradientDrawable)
                    ?.setStroke(1.dp(a), Pal.c(R.color.line3))
            }
        })
        col.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Both step buttons clamp to 0 and, when the system quantity is known, to that
            // quantity, the same range readCount accepts.
            addView(stepButton(a, gasit, sistem, "−", -1))
            addView(gasit)
            addView(stepButton(a, gasit, sistem, "+", 1))
        })
        // "iau de pe alt raft" doar dacă există alternative cu stoc
        val alt = alteRafturi.filter { it.optInt("qty") > 0 }
        // The neutral button needs at least one alternative with stock and a context of "comanda"
        // or "problema"; this filtered list is also what mergiLa falls back to.
        val altBtn = alt.isNotEmpty() && (context == "comanda" || context == "problema")

        val dlg = AlertDialog.Builder(a)
            .setTitle("NU GĂSESC MARFA")
            .setView(col)
            .setCancelable(false)
            // listener-ele se pun după show(), ca dialogul să nu se închidă singur
            .setPositiveButton("TRIMITE", null)
            .setNegativeButton("RENUNȚĂ", null)
            .apply { if (altBtn) setNeutralButton("IAU DE PE ALT RAFT", null) }
            .create()
        // Keeps the soft keyboard hidden when the dialog first appears.
        dlg.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN,
        )
        dlg.show()
        // Buttons are looked up only after show(), since AlertDialog creates them then; the
        // neutral one is null when it was not added, hence the safe calls.
        val pos = dlg.getButton(AlertDialog.BUTTON_POSITIVE)
        val neg = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
        val neu = dlg.getButton(AlertDialog.BUTTON_NEUTRAL)
        for (b in listOf(pos, neg, neu)) { b?.apply { textSize = 16f; minHeight = 48.dp(a) } }

        pos?.onClickOnce {
            // An invalid count stops here, with the field marked red and the dialog still open.
            val gasitN = readCount(gasit, sistem, a) ?: return@onClickOnce
            // When acoperire is given it picks which orders to send for the found quantity;
            // otherwise all comenzi are sent.
            val alMeu = acoperire?.invoke(gasitN) ?: comenzi
            submit(clientId, sku, raftCode, context, valComanda, sistem,
                pos, neg, neu, a, dlg, raftNume, alt, gata, gasitN, alMeu, confirm = false, altRaft = false)
        }
        neu?.onClickOnce {
            val gasitN = readCount(gasit, sistem, a) ?: return@onClickOnce
            // This path sends an empty order list, and altRaft makes submit show the other shelves
            // after a successful save.
            submit(clientId, sku, raftCode, context, valComanda, sistem,
                pos, neg, neu, a, dlg, raftNume, alt, gata, gasitN, emptyList(), confirm = false, altRaft = true)
        }
        neg?.setOnClickListener { if (!busy) dlg.dismiss() }   // nu se închide cât se trimite
    }

    private fun stepButton(a: Activity, edit: EditText, maxim: Int?, text: String, delta: Int) =
        TextView(a).apply {
            this.text = text
            setTextColor(Color.WHITE)
            textSize = 26f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(0xFF00695C.toInt())
                cornerRadius = 12.dp(a).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(58.dp(a), 60.dp(a))
            setOnClickListener {
                // Text that isn't a number counts as 0: empty text with − gives 0, and "3" with +
                // stays 3 when the system quantity is 3.
                val cur = edit.text.toString().trim().toIntOrNull() ?: 0
                val next = (cur + delta).coerceAtLeast(0)
                edit.setText((if (maxim != null) next.coerceAtMost(maxim) else next).toString())
                edit.setSelection(edit.text.length)   // cursorul la sfârșit
            }
        }

    /**
     * Null buttons are skipped because the neutral button may not exist.
     */
    private fun setButtonsLocked(locked: Boolean, vararg buts: Button?) {
        for (b in buts) {
            if (b == null) continue
            b.isEnabled = !locked
        }
    }

    /** Cantitatea introdusă, sau null (cu câmpul marcat roșu) dacă e invalidă. */
    private fun readCount(edit: EditText, maxim: Int?, a: Activity): Int? {
        val n = edit.text.toString().trim().toIntOrNull()
        // Accepts 0 up to the system quantity when known; empty or non-numeric text gives null.
        // With sistem 5, "6" is rejected and "5" accepted.
        if (n != null && n >= 0 && (maxim == null || n <= maxim)) return n
        edit.setTextColor(Pal.c(R.color.softDangerText))
        (edit.background as? GradientDrawable)
            ?.setStroke(2.dp(a), Pal.c(R.color.softDangerText))
        toast(a, if (maxim != null) "găsit: între 0 și $maxim" else "găsit: număr invalid")
        return null
    }

    /** Trimite lipsa la server; la 409 cu "cere_confirmare" se cere confirmare și se retrimite. */
    private fun submit(
        clientId: String,
        sku: String,
        raftCode: String,
        context: String,
        valComanda: Int?,
        sistem: Int?,
        pos: Button?,
        neg: Button?,
        neu: Button?,
        a: Activity,
        dlg: AlertDialog,
        raftNume: String,
        alt: List<JSONObject>,
        gata: (JSONObject) -> Unit,
        gasit: Int,
        acopar: List<Pair<String, String>>,
        confirm: Boolean,
        altRaft: Boolean,
    ) {
        // A second tap while a request runs is ignored here; the buttons are also disabled until
        // the reply arrives.
        if (busy) return
        busy = true
        setButtonsLocked(true, pos, neg, neu)

        // client_id links every send from one dialog; confirm is true only on the resend made from
        // the 409 prompt.
        val payload = JSONObject()
            .put("client_id", clientId)
            .put("sku", sku)
            .put("shelf_code", raftCode)
            .put("gasit", gasit)
            .put("context", context)
            .put("confirm", confirm)
            .put("comenzi", JSONArray().apply {
                for ((order, code) in acopar) put(JSONObject().put("order", order).put("code", code))
            })
        // val and sistem_vazut are left out of the payload, not sent as null, when unknown.
        if (valComanda != null) payload.put("val", valComanda)
        if (sistem != null) payload.put("sistem_vazut", sistem)

        thread {
            val result = runCatching { Api.lipsaMarfa(a, payload) }
            a.runOnUiThread {
                // busy is cleared before the activity check, so a finished activity can't leave
                // later dialogs blocked.
                busy = false
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                setButtonsLocked(false, pos, neg, neu)
                // On success the dialog closes, the summary and optional shelf list are shown, and
                // gata runs last with the server reply.
                result.fold(
                    onSuccess = { obj ->
                        dlg.dismiss()
                        succes(a, obj, raftNume, gasit, acopar.isNotEmpty())
                        if (altRaft) mergiLa(a, obj, alt)
                        gata(obj)
                    },
                    onFailure = { e ->
                        val code = (e as? Api.ApiException)?.code
                        val d = (e as? Api.ApiException)?.body
                        if (code == 409 && d != null && d.optBoolean("cere_confirmare")) {
                            // Only a 409 whose body sets cere_confirmare asks for confirmation;
                            // any other failure, including other 409s, goes to the error dialog.
                            Feedback.warn(a)
                            val raftReal = d.optJSONObject("raft")
                                ?.optString("name")?.takeIf { it.isNotBlank() && it != "null" } ?: raftNume
                            // The prompt shows the server's figures, not the local ones; RENUNȚĂ
                            // just closes it, leaving the main dialog open with its buttons
                            // enabled for another try.
                            AlertDialog.Builder(a)
                                .setTitle("CONFIRMĂ")
                                .setMessage(
                                    "raft: $raftReal\nîn sistem: ${d.optInt("sistem")}\n" +
                                        "găsit: ${d.optInt("gasit")}\ndiferență: ${d.optInt("diferenta")}",
                                )
                                .setPositiveButton("DA, E CORECT") { _, _ ->
                                    submit(clientId, sku, raftCode, context, valComanda,
                                        sistem, pos, neg, neu, a, dlg, raftNume, alt, gata,
                                        gasit, acopar, confirm = true, altRaft)
                                }
                                .setNegativeButton("RENUNȚĂ", null)
                                .show()
                        } else {
                            Feedback.error(a)
                            // codul -1 înseamnă fără rețea
                            val msg = if ((e as? Api.ApiException)?.code == -1) {
                                "rețea: lipsă\nreîncearcă: TRIMITE"
                            } else {
                                // Other failures show the exception message, or "Eroare" when it
                                // has none.
                                e.message ?: "Eroare"
                            }
                            AlertDialog.Builder(a).setTitle("Nu s-a salvat").setMessage(msg)
                                .setPositiveButton("OK", null).show()
                        }
                    },
                )
            }
        }
    }

    /** Rezumatul după salvare: raftul, cantitatea și câte comenzi au ajuns pe PROBLEMĂ. */
    private fun succes(a: Activity, r: JSONObject, raftNume: String, gasit: Int, acoperit: Boolean) {
        // In test mode only the success feedback plays and no summary toast is shown.
        if (r.optBoolean("test_mode")) {
            Feedback.ok(a)
            return
        }
        val raft = r.optJSONObject("raft")?.optString("name")
            ?.takeIf { it.isNotBlank() && it != "null" } ?: raftNume
        val hold = r.optJSONArray("hold")
        var total = 0
        var ok = 0
        if (hold != null) {
            for (i in 0 until hold.length()) {
                // Entries that are not objects are skipped and don't count toward total.
                val f = hold.optJSONObject(i) ?: continue
                total++
                if (f.optBoolean("ok")) ok++
            }
        }
        // The server's gasit is preferred; the local count is used when the reply lacks it.
        val msg = StringBuilder("raft: $raft · găsit: ${r.optInt("gasit", gasit)}")
        // Example: three hold entries with two ok append " · pe PROBLEMĂ: 2 din 3"; with no
        // entries nothing is appended.
        when {
            total == 1 && ok == 1 -> msg.append(" · comanda: pe PROBLEMĂ")
            total == 1 -> msg.append(" · comanda: NU e pe PROBLEMĂ")
            total > 1 -> msg.append(" · pe PROBLEMĂ: $ok din $total")
        }
        // avertizare dacă nu toate comenzile trimise au ajuns pe PROBLEMĂ
        if (acoperit && ok < total) Feedback.warn(a) else Feedback.ok(a)
        toast(a, msg.toString(), lung = true)
    }

    /** Lista de rafturi alternative: din răspunsul serverului, altfel cea locală. */
    private fun mergiLa(a: Activity, r: JSONObject, local: List<JSONObject>) {
        data class Optiune(val nume: String, val qty: Int)
        val opt = mutableListOf<Optiune>()
        // A server array that is present is used even if it is empty or has only zero-stock
        // shelves, and then nothing is shown; the local list is used only when the key is missing.
        val pe = r.optJSONArray("alte_rafturi")
        if (pe != null) for (i in 0 until pe.length()) {
            val o = pe.optJSONObject(i) ?: continue
            if (o.optInt("qty") > 0) opt += Optiune(o.optString("name").ifBlank { o.optString("code") }, o.optInt("qty"))
        }
        // Local entries are not filtered here, because dialog already kept only those with qty
        // above 0.
        if (pe == null) for (o in local) opt += Optiune(o.optString("name").ifBlank { o.optString("code") }, o.optInt("qty"))
        if (opt.isEmpty() || a.isFinishing || a.isDestroyed) return
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(22.dp(a), 18.dp(a), 22.dp(a), 6.dp(a))
        }
        // The first shelf is shown larger as the one to go to; the rest follow in the server's or
        // the local order.
        opt.forEachIndexed { i, op ->
            col.addView(TextView(a).apply {
                text = (if (i == 0) "mergi la: " else "sau: ") + "${op.nume} (${op.qty})"
                setTextColor(Pal.c(R.color.ink1))
                textSize = if (i == 0) 24f else 18f
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, 4.dp(a), 0, 4.dp(a))
            })
        }
        AlertDialog.Builder(a)
            .setView(col)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * lung selects the long toast duration; succes uses it for the summary.
     */
    private fun toast(a: Activity, m: String, lung: Boolean = false) =
        Toast.makeText(a, m, if (lung) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}
