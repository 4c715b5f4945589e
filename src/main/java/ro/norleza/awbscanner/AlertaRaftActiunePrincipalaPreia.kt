/*
 * Sends the action string "preluat" to the activity's actiune for the bound id.
 */
package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipalaPreia(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() = activity.actiune(id, "preluat")
}
