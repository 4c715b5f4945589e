/*
 * Runs a caller-supplied API call without retry. On the UI thread it then hides the progress bar,
 * gives success or error feedback and quietly reloads, unless the activity is finishing.
 */
package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

internal class AlertaActiuneCuloarAction(
    private val apel: () -> JSONObject,
    private val activity: AlertaRaftActivity
) : () -> Unit {

    override fun invoke() {
        val result: Result<JSONObject?> = try {
            Result.success(apel())
        } catch (t: Throwable) {
            Result.failure(t)
        }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            result.onSuccess {
                Feedback.ok(activity, "alerta-raft-culoar")
            }
            result.onFailure { e ->
                Feedback.error(activity)
                activity.toast(e.message.toString())
            }
            // The reload runs after both success and failure.
            activity.incarca(tacut = true)
        }
    }
}
