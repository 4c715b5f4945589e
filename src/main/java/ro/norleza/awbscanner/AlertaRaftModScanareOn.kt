/*
 * Stores true through AlertaRaft.seteazaScanareLaCos, then redraws from ultima when it is present,
 * so the change shows at once.
 */
package ro.norleza.awbscanner

internal class AlertaRaftModScanareOn(
    private val activity: AlertaRaftActivity,
) : () -> Unit {
    override fun invoke() {
        AlertaRaft.seteazaScanareLaCos(activity, true)
        activity.ultima?.let { activity.deseneaza(it) }
    }
}
