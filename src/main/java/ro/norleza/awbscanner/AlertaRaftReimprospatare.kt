package ro.norleza.awbscanner

// Reloads every 10 seconds while the activity is visible
class AlertaRaftReimprospatare(
    private val activity: AlertaRaftActivity,
) : Runnable {
    override fun run() {
        // Returning without re-posting ends the cycle once the activity is hidden.
        if (!activity.vizibil) return
        activity.incarca(true)
        activity.ui.postDelayed(this, 10_000)
    }
}
