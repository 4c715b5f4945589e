/*
 * No-argument action that starts CosRaftActivity, the same target CardCosAction opens.
 */
package ro.norleza.awbscanner

import android.content.Intent

internal class CereFaraScanAction(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, CosRaftActivity::class.java))
    }

}
