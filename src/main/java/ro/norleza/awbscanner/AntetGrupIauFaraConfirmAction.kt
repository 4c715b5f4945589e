/*
 * Calls activity.iau(cul, false) directly, with no confirmation dialog.
 */
package ro.norleza.awbscanner

internal class AntetGrupIauFaraConfirmAction(
    private val activity: AlertaRaftActivity,
    private val cul: String
) : () -> Unit {

    override fun invoke() {
        activity.iau(cul, false)
    }
}
