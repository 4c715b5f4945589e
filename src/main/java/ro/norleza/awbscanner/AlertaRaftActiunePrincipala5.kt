package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipala5(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Same as variant 2, but sends the action string "adus".
     */
    override fun invoke() = activity.actiune(id, "adus")
}
