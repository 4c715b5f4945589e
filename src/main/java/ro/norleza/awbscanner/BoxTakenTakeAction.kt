/*
 * Marks a damaged box on one shelf as taken, off the UI thread. Back on the UI thread, it stores
 * the count left from the reply into that shelf's box_damaged. It then refreshes the chip with the
 * total summed over all shelves.
 */
package ro.norleza.awbscanner

import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

internal class BoxTakenTakeAction(
    private val activity: MainActivity,
    private val sh: JSONObject,
    private val sku: String,
    private val shelves: JSONArray,
    private val chipView: TextView,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching { Api.boxDamagedTaken(activity, sh.optString("code"), sku) }
        activity.runOnUiThread {
            // Skips all UI work if the activity is closing, since the chip and toasts would belong
            // to a screen that is going away.
            if (activity.isFinishing || activity.isDestroyed) {
                return@runOnUiThread
            }
            val exception = result.exceptionOrNull()
            if (exception == null) {
                val resp = result.getOrThrow()
                Feedback.ok(activity)
                sh.put("box_damaged", resp.optInt("left"))
                var t = 0
                var i = 0
                while (i < shelves.length()) {
                    t += shelves.getJSONObject(i).optInt("box_damaged")
                    i++
                }
                // Example: counts 1 and 0 give t = 1 and the text CUTIE DET.; counts 2 and 1 give
                // 3× CUTIE DET.; a total of 0 hides the chip.
                if (t <= 0) {
                    chipView.visibility = View.GONE
                } else {
                    chipView.text = if (t == 1) "CUTIE DET." else "${t}× CUTIE DET."
                }
                activity.toast("Scăzut din evidență: cutia deteriorată de pe ${sh.optString("name")}")
            } else {
                Feedback.error(activity)
                activity.toast(exception.message ?: "Eroare")
            }
        }
    }
}
