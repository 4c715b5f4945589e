/*
 * Shows progress, then runs DisponibilWorker on a new thread with the inverse of da. The worker
 * hides the progress again.
 */
package ro.norleza.awbscanner

import android.view.View
import kotlin.concurrent.thread

internal class ButonDisponibilAction(private val da: Boolean, private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        val nou = !da
        activity.b.progress.visibility = View.VISIBLE
        thread {
            DisponibilWorker(activity, nou).invoke()
        }
    }

}
