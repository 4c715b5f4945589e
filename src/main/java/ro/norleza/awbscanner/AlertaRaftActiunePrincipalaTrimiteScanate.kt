package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipalaTrimiteScanate(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Calls trimiteScanate for this id instead of actiune, unlike Preia and Adus.
     */
    override fun invoke() = activity.trimiteScanate(id)
}
