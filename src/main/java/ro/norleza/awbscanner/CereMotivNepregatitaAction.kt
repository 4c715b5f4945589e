/*
 * Sends an unpick request with the given reason for the order in o, off the UI thread. Back on the
 * UI thread, it either confirms with ok feedback, a toast naming nume and a reload of cod, or
 * shows the error.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class CereMotivNepregatitaAction(
    private val activity: MainActivity,
    private val cod: String,
    private val motiv: String,
    private val o: JSONObject,
    private val nume: String,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching { Api.unpick(activity, cod, motiv, o.optString("order")) }
        activity.runOnUiThread {
            val exception = result.exceptionOrNull()
            if (exception == null) {
                result.getOrThrow()
                Feedback.ok(activity)
                activity.toast("✓ $nume — nepregătită")
                activity.lookup(cod)
            } else {
                Feedback.error(activity)
                activity.toast(exception.message ?: "Eroare")
            }
        }
    }
}
