/*
 * Sheet action that closes the dialog in dlg and applies library item id, labelled with cine, to
 * one key or to all.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class SuneteActivityFoaiePuneDinBibliotecaLui(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val peToate: Ref.BooleanRef,
    private val activity: SuneteActivity,
    private val id: String,
    private val global: Ref.BooleanRef,
    private val cine: String,
    private val cheie: String,
) : () -> Unit {
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss()
        // peToate and global are Refs, so their values are read when clicked, not when the action
        // was built.
        if (peToate.element)
            // Here id goes in puneTotPeste's second slot with null first; the preset action uses
            // the first slot instead.
            activity.puneTotPeste(null, id, global.element, cine)
        else activity.puneBiblioteca(cheie, id, global.element, cine)
    }
}
