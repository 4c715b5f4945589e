/*
 * Forwards a tap for the bound id to the activity's confirmaAnulare, so cancelling goes through a
 * confirmation step.
 */
package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipalaAnuleaza(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() = activity.confirmaAnulare(id)
}
