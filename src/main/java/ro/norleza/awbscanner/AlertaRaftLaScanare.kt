/*
 * Redraws the activity from its last stored data ultima, doing nothing when ultima is null.
 */
package ro.norleza.awbscanner

internal class AlertaRaftLaScanare(
    private val activity: AlertaRaftActivity,
) : () -> Unit {
    override fun invoke() {
        activity.ultima?.let { activity.deseneaza(it) }
    }
}
