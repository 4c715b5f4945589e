/*
 * For an admin, asks whether to take cul over from nume and calls activity.iau(cul, true) only on
 * confirmation. For anyone else, invoke does nothing.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

internal class AntetGrupIauAction(
    private val admin: Boolean,
    private val activity: AlertaRaftActivity,
    private val cul: String,
    private val nume: String
) : () -> Unit {

    override fun invoke() {
        if (admin) {
            AlertDialog.Builder(activity)
                .setMessage("$cul e la $nume. Îl iei tu?")
                .setPositiveButton("Iau eu") { _, _ -> activity.iau(cul, true) }
                .setNegativeButton("Nu", null)
                .show()
        }
    }
}
