/*
 * Stores the bound id in the activity's selatata field first and then calls dialogScanCutie for
 * that id, so the selection is set before the dialog is opened.
 */
package ro.norleza.awbscanner

internal class AlertaRaftActiunePrincipalaScanCutii(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        activity.selectata = id
        activity.dialogScanCutie(id)
    }
}
