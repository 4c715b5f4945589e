package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipala3(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Calls trimiteScanate for this id instead of actiune, unlike variants 2 and 5.
     */
    override fun invoke() = activity.trimiteScanate(id)
}
