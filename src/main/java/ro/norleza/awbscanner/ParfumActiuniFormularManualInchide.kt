/*
 * Zero-argument callback that dismisses the captured dialog when invoked.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Lambda

internal class ParfumActiuniFormularManualInchide(
    private val dlg: AlertDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        this.dlg.dismiss()
    }
}
