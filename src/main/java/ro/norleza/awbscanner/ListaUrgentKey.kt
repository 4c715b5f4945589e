/*
 * A missing urgent field counts as false, so such entries sort last.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

// urgentele primele (0 < 1)
internal object ListaUrgentKey : (JSONObject) -> Comparable<*> {
    override fun invoke(it: JSONObject): Comparable<Int> = if (it.optBoolean("urgent")) 0 else 1
}
