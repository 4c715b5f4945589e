/*
 * Click listener that closes the dialog, then hands the captured id to the activity's
 * confirmaNegasit.
 */
package ro.norleza.awbscanner

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DialogLocatiiNegasitClick(
    private val d: AlertDialog,
    private val activity: AlertaRaftActivity,
    private val id: Int
) : (View) -> Unit {
    override fun invoke(it: View) { d.dismiss(); activity.confirmaNegasit(id) }
}
