package ro.norleza.awbscanner

/** Rezumatul scaderii de stoc din raspuns. */
object StockMsg {
    /** Liste > max → '…'. null → nimic de afisat (nimic scazut). */
    fun text(j: org.json.JSONObject?, max: Int = 3): String? {
        val raw = j?.optJSONArray("deducted") ?: return null
        if (raw.length() == 0) return null
        val parts = ArrayList<String>()
        var maiSunt = false
        for (i in 0 until raw.length()) {
            val d = raw.optJSONObject(i) ?: continue
            // Zero or negative deductions are skipped and do not count toward max.
            if (d.optInt("deducted") <= 0) continue
            if (parts.size >= max) { maiSunt = true; break }
            val from = d.optJSONArray("from")
            val shelf = if (from != null && from.length() > 0)
                from.optJSONObject(0)?.optString("shelf") ?: "" else ""
            val cod = d.optString("sku").uppercase()
            val buc = d.optInt("deducted")
            parts.add("$cod −$buc" + if (shelf.isNotBlank() && shelf != "null") " de pe $shelf" else "")
        }
        if (parts.isEmpty()) return null
        // The ellipsis marks a positive deduction left out by max, so 5 such entries with max 3
        // give three parts followed by " …".
        return "Stoc scăzut: " + parts.joinToString(" · ") + if (maiSunt) " …" else ""
    }

    /** Nr. total de bucati scazute. */
    fun count(j: org.json.JSONObject?): Int {
        val raw = j?.optJSONArray("deducted") ?: return 0
        var s = 0
        // Entries that are not objects add 0.
        for (i in 0 until raw.length()) s += raw.optJSONObject(i)?.optInt("deducted") ?: 0
        return s
    }

    /** Aviz: marfa de pe „Fără raft” (stocul stației) nu se scade de pe rafturi. */
    const val FARA_RAFT = "Stocul nu s-a scăzut de pe rafturi — marfa e pe „Fără raft” (stocul stației), care se scade seara, după curier."
}
