/*
 * Closes the quantity dialog without applying any value.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

/** Inchide dialogul. */
internal class AskQtyDismiss(private val dlg: AlertDialog) : () -> Unit {
    override fun invoke() { dlg.dismiss() }
}
