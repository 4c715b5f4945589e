/*
 * Sheet action that closes the dialog in dlg, then calls mut for cheie with true and global's
 * current value.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaieFaraSunet(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: SuneteActivity,
    private val cheie: String,
    private val global: Ref.BooleanRef,
) : () -> Unit {
    /**
     * An empty dlg throws before mut runs, so nothing is changed.
     */
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss(); activity.mut(cheie, true, global.element)
    }
}
