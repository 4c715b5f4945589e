/*
 * Formats entry i of tr as its culoar and cereri count. For example, culoar A with cereri 3 gives
 * "A 3".
 */
package ro.norleza.awbscanner

import org.json.JSONArray

internal class CardTraseuCulori(private val tr: JSONArray) {
    operator fun invoke(i: Int): CharSequence {
        val tt = tr.getJSONObject(i)
        return "${tt.optString("culoar")} ${tt.optInt("cereri")}"
    }

}
