/*
 * Sheet action that closes the dialog held in dlg, then calls deschideUnda for cheie with global's
 * value at click time.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaieDecupeaza(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: SuneteActivity,
    private val cheie: String,
    private val global: Ref.BooleanRef,
) : () -> Unit {
    /**
     * The dialog must be stored in dlg before the click, or this throws.
     */
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss(); activity.deschideUnda(cheie, global.element)
    }
}
