package ro.norleza.awbscanner

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper pentru produsele „Surpriză".
 * Recunoașterea: SKU începe cu "surpriza" / "nub-surpriza" sau titlul conține
 * "surpriz..."
 */
object Surpriza {

    /**
     * A null SKU or title counts as empty. Only the SKU is trimmed, so "  Surpriza-x" matches but
     * a title needs just the substring.
     */
    fun isSurpriza(sku: String?, title: String?): Boolean {
        val s = (sku ?: "").trim().lowercase()
        val t = (title ?: "").lowercase()
        return s.startsWith("surpriza") || s.startsWith("nub-surpriza") || t.contains("surpriz")
    }

    fun isSurpriza(item: JSONObject): Boolean =
        isSurpriza(item.optString("sku"), item.optString("title"))

    fun qty(item: JSONObject): Int {
        val q = item.opt("qty")?.toString() ?: "1"
        // Missing qty gives 1. "3.0" gives 3, "2.7" truncates to 2, and non-numeric text gives 1.
        return q.removeSuffix(".0").toDoubleOrNull()?.toInt() ?: 1
    }

    /** Cantitatea totală de surprize dintr-o comandă (fără cele marcate "doar_comanda"). */
    fun count(items: JSONArray?): Int {
        if (items == null) return 0
        var c = 0
        for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            // Items flagged doar_comanda are left out of the total even when they are surprises.
            if (it.optBoolean("doar_comanda")) continue
            if (isSurpriza(it)) c += qty(it)
        }
        return c
    }

    /** „15 + 1 surpriză", sau null dacă nu e nicio surpriză. */
    fun defalcare(total: Int, surpriza: Int): String? =
        if (surpriza <= 0) null else "${total - surpriza} + $surpriza surpriză"

    /** Raftul, dacă produsul are exact un raft, sau null. */
    fun raft(item: JSONObject): String? {
        val sh = item.optJSONArray("shelves") ?: return null
        // No shelf or several shelves both give null.
        if (sh.length() != 1) return null
        // A blank name or the literal text "null" also gives null.
        return sh.optJSONObject(0)?.optString("name")?.takeIf { it.isNotBlank() && it != "null" }
    }
}
