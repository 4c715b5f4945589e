package ro.norleza.awbscanner

import org.json.JSONObject

object BannerEsuateLambda : (JSONObject) -> CharSequence {
    override fun invoke(p1: JSONObject): CharSequence {
        // Missing keys give empty strings, so the bullet and separator still show.
        return "• " + p1.optString("nume") + " · " + p1.optString("printer")
    }
}
