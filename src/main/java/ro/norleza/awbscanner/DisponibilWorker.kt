/*
 * Sends the new availability for Parfumuri to the server on the calling thread. Then, on the UI
 * thread, it hides progress, reports the outcome and reloads.
 */
package ro.norleza.awbscanner

import android.view.View

internal class DisponibilWorker(
    private val activity: AlertaRaftActivity,
    private val nou: Boolean,
) {
    operator fun invoke() {
        val r = runCatching {
            Api.alertaDisponibil(activity, "Parfumuri", nou)
        }
        activity.runOnUiThread {
            // A finishing activity gets no UI updates.
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            // Local availability changes only after the server accepts it, so a failed call leaves
            // the local state as it was.
            r.onSuccess {
                // aplic local imediat
                AlertaRaft.seteazaDisponibilLocal(nou)
                Feedback.ok(activity, "alerta-raft-disponibil")
                activity.toast(if (nou) "Disponibil: primești cereri" else "Indisponibil: nu mai primești cereri")
            }.onFailure {
                Feedback.error(activity); activity.toast(it.message.toString())
            }
            // Reloads with true after both success and failure.
            activity.incarca(true)
        }
    }

}
