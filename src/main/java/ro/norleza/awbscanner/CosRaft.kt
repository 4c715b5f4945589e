package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Coșul cererii de raft: rânduri (cheie, aromă, cutii, urgent, opțional brand și cod),
 * persistate în SharedPreferences per user.
 */
object CosRaft {

    private const val MAX_CUTII = 10
    private const val TAG_BARA = "cos_raft_bara"

    private fun getPrefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("cos_raft", Context.MODE_PRIVATE)

    private fun cosKey(ctx: Context) = "cos_" + Prefs.user(ctx)

    /** items curente (JSONArray persistat) */
    @Synchronized
    fun randuri(ctx: Context): List<JSONObject> {
        return try {
            // A missing key reads as an empty basket. Each user has their own basket because the
            // key includes Prefs.user.
            val raw = getPrefs(ctx).getString(cosKey(ctx), "[]") ?: "[]"
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } catch (e: Exception) {
            // Unparseable stored JSON also reads as empty. The next save then overwrites it.
            emptyList()
        }
    }

    private fun salveaza(ctx: Context, l: List<JSONObject>) {
        try {
            val a = JSONArray()
            l.forEach { a.put(it) }
            // apply() updates the in-memory prefs at once, so a following randuri call sees the
            // new list before the disk write ends.
            getPrefs(ctx).edit().putString(cosKey(ctx), a.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /** Număr total de arome distincte (chei unice). */
    fun nrArome(ctx: Context) = randuri(ctx).size

    /** Total cutii — suma per aromă. */
    fun nrCutii(ctx: Context) = randuri(ctx).sumOf { it.optInt("cutii") }

    /** Coșul e gol. */
    fun gol(ctx: Context) = randuri(ctx).isEmpty()

    /**
     * Adaugă un rând per cheie (1 rând per aromă, 1 cutie la adăugare).
     *
     * Dacă aroma e deja în coș → întoarce rândul existent, neschimbat, cu `true`.
     * Dacă nu → creează rândul nou și îl salvează, cu `false`.
     */
    @Synchronized
    fun adauga(ctx: Context, cheie: String, aroma: String, brand: JSONObject?, cod: String?): Pair<JSONObject, Boolean> {
        val items = randuri(ctx).toMutableList()
        // Rows are matched only by cheie. Scanning a key again never adds a second row or another
        // box.
        val existing = items.find { it.optString("cheie") == cheie }
        if (existing != null) {
            return existing to true  // deja în coș
        }
        val item = JSONObject()
            .put("cheie", cheie)
            .put("aroma", aroma)
            .put("cutii", 1)
            .put("urgent", false)
        if (brand != null) item.put("brand", brand)
        if (!cod.isNullOrBlank()) item.put("cod", cod)
        items.add(item)
        salveaza(ctx, items)
        return item to false
    }

    /**
     * Mesaj pentru user la scan: "În coș: {aroma} · {N} {cutii}" sau, dacă era deja,
     * "Deja în coș: {aroma} · {N} {cutii} (schimbi din coș)".
     */
    fun mesajAdaugat(aroma: String, rand: JSONObject, deja: Boolean): String {
        val cutii = rand.optInt("cutii")
        val cuvantCutii = if (cutii == 1) "cutie" else "cutii"
        return if (deja) {
            "Deja în coș: $aroma · $cutii $cuvantCutii (schimbi din coș)"
        } else {
            "În coș: $aroma · $cutii $cuvantCutii"
        }
    }

    /** Setează cutii pentru o cheie (0 → elimină din coș). Limitat la MAX_CUTII. */
    @Synchronized
    fun seteazaCutii(ctx: Context, cheie: String, n: Int) {
        val items = randuri(ctx).toMutableList()
        // A count of zero or less removes the row. An unknown key changes nothing, but the list is
        // still rewritten.
        if (n <= 0) items.removeAll { it.optString("cheie") == cheie }
        else items.find { it.optString("cheie") == cheie }?.put("cutii", n.coerceAtMost(MAX_CUTII))
        salveaza(ctx, items)
    }

    /** Setează urgent pe o cheie existentă. */
    @Synchronized
    fun seteazaUrgent(ctx: Context, cheie: String, urgent: Boolean) {
        // The row objects are changed in place, so the list read here is the one saved, with no
        // copy needed.
        val items = randuri(ctx)
        items.find { it.optString("cheie") == cheie }?.put("urgent", urgent)
        salveaza(ctx, items)
    }

    /** Golește coșul și lotul curent. */
    @Synchronized
    fun goleste(ctx: Context) {
        try { getPrefs(ctx).edit().remove(cosKey(ctx)).remove(lotKey(ctx)).apply() } catch (_: Exception) {}
    }

    // operație (lot) pentru coșul curent — un id per coș (per user), persistat până la
    // golire sau resetare.
    private fun lotKey(ctx: Context) = "lot_" + Prefs.user(ctx)

    @Synchronized
    fun lotId(ctx: Context): String {
        // If the stored id can't be read, it is treated as absent and a new one is created.
        var id = try { getPrefs(ctx).getString(lotKey(ctx), null) } catch (_: Exception) { null }
        if (id.isNullOrBlank()) {
            // If the write fails, the new id is still returned, but the next call will create
            // another one.
            id = Api.opNou(); try { getPrefs(ctx).edit().putString(lotKey(ctx), id).apply() } catch (_: Exception) {}
        }
        return id
    }
    @Synchronized
    fun reseteazaLot(ctx: Context) { try { getPrefs(ctx).edit().remove(lotKey(ctx)).apply() } catch (_: Exception) {} }

    /**
     * Aplică rezultatul unui TRIMITE: scoate din coș rândurile trimise; lasă în coș,
     * cu "eroare", pe cele ratate.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun aplicaRezultat(ctx: Context, trimise: Set<String>, erori: Map<String, String>) {
        // Rows not in trimise stay in the basket. Only those with an entry in erori get an
        // "eroare" field.
        val ramase = randuri(ctx).filter { it.optString("cheie") !in trimise }.toMutableList()
        ramase.forEach { r ->
            erori[r.optString("cheie")]?.let { r.put("eroare", it) }
        }
        salveaza(ctx, ramase)
        reseteazaLot(ctx)  // lotul acesta închis → următoarea trimitere = operație nouă
    }

    /**
     * Rezolvă codul scanat prin Api.alertaRezolva (tab "Parfumuri") pe un thread separat,
     * apoi pe UI thread adaugă rândul în coș, dă feedback, actualizează bara și, dacă
     * [deschideCos], deschide CosRaftActivity. La final apelează [dupa].
     */
    fun adaugaScanat(a: Activity, cod: String, deschideCos: Boolean = false, dupa: (() -> Unit)? = null) {
        // The same normalised code is used both for the lookup and as the stored "cod".
        val cerut = cod.trim().uppercase()
        thread {
            val rezultat = runCatching { Api.alertaRezolva(a, "Parfumuri", cerut) }
            a.runOnUiThread {
                // If the activity is already closing, nothing runs, including [dupa].
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                rezultat.onSuccess { base ->
                    val cheie = base.optString("cheie")
                    // A blank aroma falls back to the scanned code so the message still names
                    // something.
                    val aroma = base.optString("aroma").ifBlank { cerut }
                    if (cheie.isBlank()) {
                        Feedback.error(a)
                        CosRaft.toast(a, "Cutie necunoscută: $cerut")
                    } else {
                        val brand = base.optJSONObject("brand")
                        val (item, exista) = CosRaft.adauga(a, cheie, aroma, brand, cerut)
                        if (exista) Feedback.warn(a) else Feedback.ok(a, "alerta-raft-cos")
                        CosRaft.toast(a, CosRaft.mesajAdaugat(aroma, item, exista))
                        CosRaft.arataBara(a)
                        // deschide coșul doar dacă s-a cerut prin [deschideCos]
                        if (deschideCos && a !is CosRaftActivity) a.startActivity(Intent(a, CosRaftActivity::class.java))
                    }
                }
                rezultat.onFailure { t ->
                    Feedback.error(a)
                    val msg = when {
                        // 4xx → mesajul serverului, altfel cutie necunoscută
                        t is Api.ApiException && t.code in 400..499 -> t.message ?: "Cutie necunoscută: $cerut"
                        else -> "Cutia nu s-a citit: ${t.message}"
                    }
                    CosRaft.toast(a, msg)
                }
                // [dupa] runs after both success and failure, but only while the activity is
                // alive.
                dupa?.invoke()
            }
        }
    }

    internal fun toast(ctx: Context, m: String) = Toast.makeText(ctx, m, Toast.LENGTH_LONG).show()

    /** Rezumat vizibil în bară: "Cerere raft: N arome · X cutii · TRIMITE" */
    fun text(ctx: Context): String {
        val n = nrArome(ctx)
        val x = nrCutii(ctx)
        val aro = if (n == 1) "aromă" else "arome"
        val cut = if (x == 1) "cutie" else "cutii"
        return "Cerere raft: $n $aro · $x $cut · TRIMITE"
    }

    /**
     * Arată/ascunde bara de coș (găsită după tag) în layout-ul rădăcină al activity-ului,
     * dacă acesta e LinearLayout; o creează la nevoie. Nu face nimic în CosRaftActivity.
     */
    fun arataBara(a: Activity) {
        if (a is CosRaftActivity) return
        val root = a.findViewById<ViewGroup>(android.R.id.content)
        val host = root?.getChildAt(0)
        // The bar is only attached when the content root is a LinearLayout. Otherwise it is never
        // shown.
        if (host !is LinearLayout) return
        // The bar is looked up by tag, so repeated calls reuse one view instead of stacking new
        // ones.
        val existent = host.findViewWithTag<TextView>(TAG_BARA)
        // The bar shows only when AlertaRaft.laStatie is true and the basket has rows.
        val vizibil = AlertaRaft.laStatie(a) && !gol(a)
        val tv = existent ?: run {
            if (!vizibil) return  // nu există și nu trebuie arătată: nu o crea
            val d = a.resources.displayMetrics.density
            TextView(a).apply {
                tag = TAG_BARA
                contentDescription = "Coș cerere raft"
                setTextColor(Color.WHITE)
                textSize = 18f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setBackgroundColor(0xFFC2185B.toInt())
                // Sizes are in dp. At density 3, 64 dp becomes 192 px.
                minHeight = (64 * d).toInt()
                setPadding((12 * d).toInt(), (14 * d).toInt(), (12 * d).toInt(), (14 * d).toInt())
                elevation = 12 * d
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                layoutParams = LinearLayout.LayoutParams(-1, -2)
                onClickOnce { a.startActivity(Intent(a, CosRaftActivity::class.java)) }
                host.addView(this)
            }
        }
        if (vizibil) {
            tv.text = text(a)
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
    }

    /** Buton mare cu text alb pe fundal colorat. */
    fun buton(a: Activity, t: String, culoare: Int, h: Int = 56, onClick: () -> Unit): TextView {
        val d = a.resources.displayMetrics.density
        return TextView(a).apply {
            text = t
            contentDescription = t
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(this.typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.qty_bg)
            backgroundTintList = ColorStateList.valueOf(culoare)
            minHeight = (h * d).toInt()
            val p = (12 * d).toInt()
            setPadding(p, p, p, p)
            onClickOnce { onClick() }  // anti-dublu-tap
        }
    }
}
