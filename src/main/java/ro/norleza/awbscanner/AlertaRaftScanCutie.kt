/*
 * Shows the activity's progress bar when arata is true. Otherwise it sets the bar to GONE, so it
 * also takes no layout space.
 */
package ro.norleza.awbscanner

import android.view.View

internal class AlertaRaftScanCutie(
    private val activity: AlertaRaftActivity,
) : (Boolean) -> Unit {
    override fun invoke(arata: Boolean) {
        activity.b.progress.visibility = if (arata) View.VISIBLE else View.GONE
    }
}
