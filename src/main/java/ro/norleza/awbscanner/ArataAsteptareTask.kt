/*
 * Fetches this station's waiting batch off the UI thread. Back on the UI thread, it applies the
 * batch with aplicaLot and reloads the waiting list, or plays an error and shows the failure
 * message.
 */
package ro.norleza.awbscanner

import android.view.View

internal class ArataAsteptareTask(private val activity: BatchPickActivity) : () -> Unit {
    override fun invoke() {
        val rez = runCatching { Api.preiaAsteptare(activity, activity.statiaMea()) }
        activity.runOnUiThread {
            activity.busy = false; activity.b.progress.visibility = View.GONE
            // Busy flag and spinner are reset before this check, so they clear even when the
            // result is dropped for a closing activity.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            rez.fold(
                onSuccess = { obj ->
                    activity.aplicaLot(obj)
                    activity.incarcaAsteptare()
                },
                onFailure = {
                    Feedback.error(activity)
                    activity.toast("Nu s-a preluat: ${it.message}")
                },
            )
        }
    }
}
