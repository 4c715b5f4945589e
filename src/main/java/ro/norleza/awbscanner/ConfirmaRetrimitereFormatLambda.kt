/*
 * Formats a row as a bullet line with its name, an arrow and its printer.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

object ConfirmaRetrimitereFormatLambda : (JSONObject) -> CharSequence {
    override fun invoke(r: JSONObject): CharSequence {
        return "• " + r.optString("nume") + " → " + r.optString("printer")
    }
}
