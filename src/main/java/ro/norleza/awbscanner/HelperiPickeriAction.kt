/*
 * No-argument action that starts HelperiAdminActivity from the alert screen.
 */
package ro.norleza.awbscanner

import android.content.Intent

internal class HelperiPickeriAction(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, HelperiAdminActivity::class.java))
    }

}
