package ro.norleza.awbscanner

internal class AlertaRaftRand17Anulare(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Delegates to confirmaAnulare with this id, exactly like AlertaRaftRand26Anulare.
     */
    override fun invoke() = activity.confirmaAnulare(id)
}
