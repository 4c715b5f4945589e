/*
 * Closes the dialog first, then sends the "adus" action for the captured id through the activity's
 * actiune.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

internal class DialogLocatiiAdusDupaInchidere(
    private val d: AlertDialog,
    private val activity: AlertaRaftActivity,
    private val id: Int
) : () -> Unit {
    override fun invoke() {
                d.dismiss()
                activity.actiune(id, "adus")
            }
}
