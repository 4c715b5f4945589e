/*
 * Action that opens CosRaftActivity from the given activity through an explicit intent.
 */
package ro.norleza.awbscanner

import android.content.Intent

internal class OpenCosAction(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, CosRaftActivity::class.java))
    }
}
