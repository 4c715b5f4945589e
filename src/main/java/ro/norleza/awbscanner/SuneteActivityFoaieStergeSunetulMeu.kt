/*
 * Sheet action that closes the dialog in dlg, then calls sterge for cheie with false, unlike the
 * team variant.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaieStergeSunetulMeu(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: SuneteActivity,
    private val cheie: String,
) : () -> Unit {
    /**
     * If dlg is still empty this throws before sterge runs.
     */
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss(); activity.sterge(cheie, false)
    }
}
