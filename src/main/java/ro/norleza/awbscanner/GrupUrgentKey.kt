/*
 * Sort key: urgent entries map to 0 and others to 1, so urgent entries sort first.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

// in grup: urgentele primele (0 < 1)
internal object GrupUrgentKey : (JSONObject) -> Comparable<*> {
    override fun invoke(it: JSONObject): Comparable<Int> = if (it.optBoolean("urgent")) 0 else 1
}
