/*
 * Cancels the "luat" state of an alert. AnuleazaLuatConfirm asks the user first and calls
 * activity.anuleazaLuat only on approval. AnuleazaLuatAction sends Api.alertaAnuleazaLuat,
 * retrying once after 1.5 seconds on an ApiException with code -1, and posts the result to the UI
 * thread. Both outcomes hide the progress bar and reload quietly, unless the activity is
 * finishing.
 */
package ro.norleza.awbscanner

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class AnuleazaLuatAction(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val op: String
) : () -> Unit {

    override fun invoke() {
        var result: Result<JSONObject?> = try {
            Result.success(Api.alertaAnuleazaLuat(activity, id, op))
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val firstErr = result.exceptionOrNull()
        // Only code -1 is retried, and only once. The sleep blocks the calling thread, so this
        // must not run on the UI thread.
        if (firstErr is Api.ApiException && firstErr.code == -1) {
            Thread.sleep(1500)
            result = try {
                Result.success(Api.alertaAnuleazaLuat(activity, id, op))
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            result.onSuccess {
                Feedback.ok(activity, "alerta-raft-anuleaza-luat")
                activity.toast("Luat anulat · cutiile au revenit pe raft")
            }
            result.onFailure { e ->
                Feedback.error(activity)
                activity.toast(e.message.toString())
            }
            activity.incarca(tacut = true)
        }
    }
}

/**
 * Confirmation dialog: nothing is sent unless the positive button is pressed.
 */
internal class AnuleazaLuatConfirm(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity).setMessage("Anulezi „luat”? Cutiile revin pe raftul de unde le-ai scos, iar cererea revine la tine.")
            .setPositiveButton("Anulează luat") { _, _ -> activity.anuleazaLuat(id) }
            .setNegativeButton("Nu", null).show()
    }

}
