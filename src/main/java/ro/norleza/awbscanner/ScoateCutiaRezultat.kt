/*
 * Result step for taking one box out: on success it plays feedback, toasts the code with the
 * source name when known, then reloads.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class ScoateCutiaRezultat(
    private val actiuni: ParfumActiuni,
    private val cod: String
) : (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(data: JSONObject?, err: Api.ApiException?) {
        if (data == null) { actiuni.esecScriere(err); return }
        if (data.optBoolean("test_mode")) { actiuni.reincarca(); return }
        Feedback.ok(actiuni.a, "shelf-take")
        val nume = data.optJSONObject("din")?.let { o -> o.txt("nume") }
        // Without a "din" name the toast is just "Scoasă: " plus the code, with no separator.
        actiuni.toast("Scoasă: " + cod + (nume?.let { " · " + it } ?: ""))
        actiuni.reincarca()
    }
}
