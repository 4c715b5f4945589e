/*
 * Sheet action that closes the dialog in dlg and applies the user's own library item id to cheie
 * or to everything.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SuneteActivityFoaiePuneDinBibliotecaMea(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val peToate: Ref.BooleanRef,
    private val activity: SuneteActivity,
    private val id: String,
    private val global: Ref.BooleanRef,
    private val m: JSONObject,
    private val cheie: String,
) : () -> Unit {
    override fun invoke() {
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss()
        // peToate is read at click time: true passes id as puneTotPeste's second argument, false
        // calls puneBiblioteca for cheie only.
        if (peToate.element)
            // The label comes from m's "nume" field through optString, so a missing field raises
            // no exception.
            activity.puneTotPeste(null, id, global.element, m.optString("nume"))
        else activity.puneBiblioteca(cheie, id, global.element, m.optString("nume"))
    }
}
