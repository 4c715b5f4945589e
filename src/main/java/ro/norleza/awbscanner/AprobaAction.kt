/*
 * Calls Api.alertaAproba with the id, box count, op and the chosen helper, and catches any
 * failure. The result is then handled on the UI thread.
 */
package ro.norleza.awbscanner

import android.view.View

internal class AprobaAction(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val cutii: Int,
    private val op: String,
) {
    operator fun invoke() {
        val r = runCatching {
            Api.alertaAproba(activity, id, cutii, op, activity.helperAles.pentru())
        }
        activity.runOnUiThread {
            // Nothing is updated once the activity is finishing.
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            r.onSuccess {
                Feedback.ok(activity, "alerta-raft-aproba")
                // The id leaves the selection only on success.
                activity.alese.remove(id)
                activity.toast("Cerut · helperul e anunțat")
            }.onFailure {
                Feedback.error(activity); activity.toast(it.message.toString())
            }
            // Reloads after both success and failure.
            activity.incarca(true)
        }
    }

}
