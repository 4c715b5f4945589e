package ro.norleza.awbscanner

internal class AlertaRaftRand26Anulare(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Same behaviour as AlertaRaftRand17Anulare: confirmaAnulare for this id.
     */
    override fun invoke() = activity.confirmaAnulare(id)
}
