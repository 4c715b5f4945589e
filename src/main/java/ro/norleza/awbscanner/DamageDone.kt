/*
 * After the damage call succeeds, signals success, toasts the count and SKU, and reloads the
 * shelf; the response is unused.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class DamageDone(
    private val activity: ShelfViewActivity,
    private val n: Int,
    private val sku: String
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        Feedback.ok(activity)
        activity.toast("✓ $n × $sku scos ca deteriorat")
        activity.load()
    }
}
