package ro.norleza.awbscanner

import android.view.View

internal class AlertaRaftScanCutie(
    private val activity: AlertaRaftActivity,
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        // true shows the progress indicator, false hides it; nothing else changes.
        activity.b.progress.visibility = if (z) View.VISIBLE else View.GONE
    }
}
