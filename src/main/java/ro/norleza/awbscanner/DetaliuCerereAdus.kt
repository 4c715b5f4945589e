/*
 * Runs the activity's actiune for the captured id with the "adus" action.
 */
package ro.norleza.awbscanner

internal class DetaliuCerereAdus(private val activity: AlertaRaftActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.actiune(id, "adus")
}
