/*
 * Sheet action that closes the dialog in dlg, then starts inregistreaza for cheie using global's
 * value at click time.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaieInregistreaza(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: SuneteActivity,
    private val cheie: String,
    private val global: Ref.BooleanRef,
) : () -> Unit {
    /**
     * If dlg is still empty this throws and no recording starts.
     */
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss(); activity.inregistreaza(cheie, global.element)
    }
}
