package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipalaAdus(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * Same as Preia, but sends the action string "adus".
     */
    override fun invoke() = activity.actiune(id, "adus")
}
