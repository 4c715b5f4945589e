/*
 * Sends the action string "anuleaza" to the activity's actiune for the bound id.
 */
package ro.norleza.awbscanner

internal class AlertaRaftRecomandareAnuleaza(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() = activity.actiune(id, "anuleaza")
}
