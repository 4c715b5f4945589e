/*
 * A no-argument function object that calls confirmaAnulare on the captured activity with the id
 * fixed at construction.
 */
package ro.norleza.awbscanner

internal class AlertaRaftRandAnulareAdmin(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Same behaviour as AlertaRaftRandAnulareMea: confirmaAnulare for this id.
     */
    override fun invoke() = activity.confirmaAnulare(id)
}
