package ro.norleza.awbscanner

internal class ResumeCallback(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    /**
     * ok is ignored. The view is rebuilt on any outcome if the activity is alive.
     */
    override fun invoke(ok: Boolean) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.construiesteLucrulDeAzi()
                }
    }
}
