package ro.norleza.awbscanner

import org.json.JSONObject

/** Afișarea PREȚULUI unei livrări — un singur loc pentru text, ca formatul să
 *  fie identic oriunde apare. Rândurile vin din `preturi` al item-ului. */
object Pret {

    /** Format românesc, fără zecimale pentru valoare întreagă: "20 lei" / "9,50 lei". */
    private fun lei(p: Double): String =
        if (p == Math.floor(p)) "${p.toLong()} lei"
        else String.format(java.util.Locale("ro", "RO"), "%.2f lei", p)

    /** Rând scurt pentru listă: "15 lei" / "2× 15 lei · 1× 9,50 lei"; null dacă nu-i preț. */
    fun scurt(it: JSONObject): String? {
        // A missing or empty preturi means no price. A single row omits the quantity.
        val arr = it.optJSONArray("preturi") ?: return null
        if (arr.length() == 0) return null
        if (arr.length() == 1) return lei(arr.getJSONObject(0).optDouble("pret"))
        // Each row shows qty then price, e.g. qty 2 at 15.0 and qty 1 at 9.5 give "2× 15 lei · 1×
        // 9,50 lei".
        return (0 until arr.length()).joinToString(" · ") { i ->
            val o = arr.getJSONObject(i)
            "${o.optInt("qty")}× ${lei(o.optDouble("pret"))}"
        }
    }

    /** Text complet pentru ecran: null dacă nu-i preț. */
    fun text(it: JSONObject): String? = scurt(it)?.let { "Preț: $it" }
}
