/*
 * Requests the locations for one id, then on the UI thread turns the response's "locatii" array
 * into a list of JSON objects and passes it to gata. Nothing is done if the activity is finishing
 * or the dialog has been closed meanwhile. On failure a toast is shown and the dialog is
 * dismissed.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class AlertaRaftIncarcaLocatii(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val dialog: AlertDialog,
    private val gata: (List<JSONObject>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.alertaLocatii(activity, id) }
        activity.runOnUiThread {
            if (activity.isFinishing || !dialog.isShowing) return@runOnUiThread
            o.onSuccess { r ->
                val arr = r.optJSONArray("locatii")
                val lista = ArrayList<JSONObject>()
                // A missing array gives an empty list. Entries that are not objects are skipped,
                // so the list can be shorter than the array.
                for (i in 0 until (arr?.length() ?: 0)) arr?.optJSONObject(i)?.let { lista.add(it) }
                gata(lista)
            }
            o.onFailure { e -> activity.toast(e.message.toString()); dialog.dismiss() }
        }
    }
}
