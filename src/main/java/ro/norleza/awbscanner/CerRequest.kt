/*
 * Sends one request body through Api.alertaCere and retries once after a 1500 ms sleep when the
 * first call fails with ApiException code -1. It then posts the outcome to the UI thread, where
 * success closes the dialog and both outcomes show a toast.
 */
package ro.norleza.awbscanner

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Lambda-ul din cer() — cererea către server (cu o reîncercare la cod -1).
 * Rezultatul ajunge la UI pe firul principal; dialogul se închide la succes.
 */
internal class CerRequest(
    private val activity: AlertaRaftActivity,
    private val corp: JSONObject,
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        var rezultat = runCatching { Api.alertaCere(activity, corp) }
        // Only code -1 triggers the retry; any other failure goes straight to the UI.
        if ((rezultat.exceptionOrNull() as? Api.ApiException)?.code == -1) {
            Thread.sleep(1500)
            rezultat = runCatching { Api.alertaCere(activity, corp) }
        }
        activity.runOnUiThread {
            // No views are touched once the activity is finishing.
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            rezultat.onSuccess { r ->
                Feedback.ok(activity, "alerta-raft-cer")
                dialog.dismiss()
                // A cum value of existenta means the request already existed.
                val deja = r.optString("cum") == "existenta"
                activity.toast(if (deja) "Era deja cerut · l-am lăsat așa"
                               else "Cerut · helperul e anunțat")
            }
            rezultat.onFailure { t ->
                Feedback.error(activity)
                activity.toast("Cererea n-a plecat: ${t.message}")
            }
            // The reload runs after success and failure alike.
            activity.incarca(true)
        }
    }
}
