/*
 * Sheet action that closes the dialog in dlg, then calls mut for cheie with false, the opposite of
 * the FaraSunet action.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaiePornesteSunetul(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: SuneteActivity,
    private val cheie: String,
    private val global: Ref.BooleanRef,
) : () -> Unit {
    /**
     * An empty dlg throws here, before mut is reached.
     */
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss(); activity.mut(cheie, false, global.element)
    }
}
