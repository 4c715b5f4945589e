/*
 * Dismisses the captured dialog first, then runs the follow-up action f.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

internal class DetaliuCerereInchide(private val d: AlertDialog, private val f: () -> Unit) : () -> Unit {
    override fun invoke() { d.dismiss(); f() }
}
