/*
 * Forwards each received code string unchanged to the activity's laScanare.
 */
package ro.norleza.awbscanner

internal class AlertaRaftOnResume(
    private val activity: AlertaRaftActivity,
) : (String) -> Unit {
    override fun invoke(cod: String) = activity.laScanare(cod)
}
