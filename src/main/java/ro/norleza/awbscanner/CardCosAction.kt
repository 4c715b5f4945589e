/*
 * Starts CosRaftActivity from the alert screen when invoked as a function.
 */
package ro.norleza.awbscanner

import android.content.Intent

internal class CardCosAction(private val activity: AlertaRaftActivity) {
    operator fun invoke() {
        activity.startActivity(Intent(activity, CosRaftActivity::class.java))
    }

}
