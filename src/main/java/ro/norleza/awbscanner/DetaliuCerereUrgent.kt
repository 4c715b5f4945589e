/*
 * Runs the activity's actiune for the captured id with the "urgent" action.
 */
package ro.norleza.awbscanner

internal class DetaliuCerereUrgent(private val activity: AlertaRaftActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.actiune(id, "urgent")
}
