/*
 * A no-argument function object that calls confirmaAnulare on the captured activity with its own
 * fixed id, so each row needs a separate instance.
 */
package ro.norleza.awbscanner

internal class AlertaRaftRandAnulareMea(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Delegates to confirmaAnulare with this id, exactly like AlertaRaftRandAnulareAdmin.
     */
    override fun invoke() = activity.confirmaAnulare(id)
}
