/*
 * Reports the id as not found at locatie, then on the UI thread hides the progress bar unless the
 * activity is finishing. On success, dupa receives the response, or a toast is shown when dupa is
 * null. On failure, error feedback and the message are shown. Both paths reload the list with
 * incarca(true).
 */
package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

internal class AlertaRaftNegasit(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val locatie: String,
    private val dupa: ((JSONObject) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.alertaNegasit(activity, id, locatie) }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            o.onSuccess { r ->
                Feedback.ok(activity, "alerta-raft-negasit")
                if (dupa == null) activity.toast("Cerere marcată negăsit") else dupa.invoke(r)
                activity.incarca(true)
            }
            o.onFailure { e -> Feedback.error(activity); activity.toast(e.message.toString()); activity.incarca(true) }
        }
    }
}
