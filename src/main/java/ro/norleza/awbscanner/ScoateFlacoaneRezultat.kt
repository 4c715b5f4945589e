/*
 * Result step for removing bottles: on success it toasts either an emptied notice or the before
 * and after counts, then reloads.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class ScoateFlacoaneRezultat(
    private val actiuni: ParfumActiuni,
    private val cod: String,
    private val qty: Int,
    private val n: Int?
) : (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(data: JSONObject?, err: Api.ApiException?) {
        if (data == null) { actiuni.esecScriere(err); return }
        if (data.optBoolean("test_mode")) { actiuni.reincarca(); return }
        Feedback.ok(actiuni.a, "shelf-take")
        // When the server reports golita, the counts are left out.
        val msg = if (data.optBoolean("golita"))
            "Golită: " + cod
        else
            "Flacoane: " + data.optInt("qty_inainte", qty) +
                " → " + data.optInt("qty_dupa", qty - n!!) + " · " + cod
        actiuni.toast(msg)
        actiuni.reincarca()
    }
}
