package ro.norleza.awbscanner

import org.json.JSONObject

object ConfirmaRetrimitereFormatLambda : (JSONObject) -> CharSequence {
    override fun invoke(p1: JSONObject): CharSequence {
        // Same shape as BannerEsuateLambda, but with an arrow between name and printer.
        return "• " + p1.optString("nume") + " → " + p1.optString("printer")
    }
}
