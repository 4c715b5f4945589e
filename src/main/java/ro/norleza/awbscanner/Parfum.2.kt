package ro.norleza.awbscanner

import org.json.JSONObject

    /**
     * Returns null when the value is missing, JSON null, blank, or the literal text "null".
     */
    fun JSONObject.txt(k: String): String? {
        if (isNull(k)) return null
        return optString(k).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
