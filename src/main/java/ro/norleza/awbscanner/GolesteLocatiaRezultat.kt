/*
 * Result step for emptying a location. ScrieRunner calls it on the UI thread with either a reply
 * or an error.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class GolesteLocatiaRezultat(
    private val actiuni: ParfumActiuni,
    private val nume: String
) : (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(data: JSONObject?, err: Api.ApiException?) {
        if (data == null) { actiuni.esecScriere(err); return }
        // In test mode only the reload runs, with no feedback and no toast.
        if (data.optBoolean("test_mode")) { actiuni.reincarca(); return }
        Feedback.ok(actiuni.a, "shelf-take")
        // optInt gives 0 when "scoase" is missing from the reply.
        actiuni.toast("Golit: " + nume + " · Cutii: " + data.optInt("scoase"))
        actiuni.reincarca()
    }
}
