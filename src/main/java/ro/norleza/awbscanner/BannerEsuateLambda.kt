/*
 * Formats a failed row as a bullet line with its name and printer.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

object BannerEsuateLambda : (JSONObject) -> CharSequence {
    override fun invoke(r: JSONObject): CharSequence {
        return "• " + r.optString("nume") + " · " + r.optString("printer")
    }
}
