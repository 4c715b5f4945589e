/*
 * Runs a place request off the UI thread, then returns to the activity's UI thread to give
 * feedback. On success it toasts the SKU with the returned location label and reloads the code. On
 * failure it plays error feedback and toasts the message.
 */
package ro.norleza.awbscanner

import android.widget.EditText

internal class AskPlaceAction(
    private val activity: MainActivity,
    private val code: String,
    private val sku: String,
    private val zone: String,
    private val rack: String,
    private val level: EditText,
) : () -> Unit {
    override fun invoke() {
        val result = runCatching { Api.place(activity, code, sku, zone, rack, level.text.toString().trim()) }
        activity.runOnUiThread {
            val exception = result.exceptionOrNull()
            if (exception == null) {
                val resp = result.getOrThrow()
                Feedback.ok(activity)
                // A missing location object or label leaves the toast showing only the SKU and the
                // arrow.
                val loc = resp.optJSONObject("location")?.optString("label") ?: ""
                android.widget.Toast.makeText(activity, "$sku → $loc", android.widget.Toast.LENGTH_SHORT).show()
                activity.lookup(code)
            } else {
                Feedback.error(activity)
                android.widget.Toast.makeText(activity, exception.message ?: "Eroare", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
