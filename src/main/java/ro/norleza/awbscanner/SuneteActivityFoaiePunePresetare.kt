/*
 * Sheet action that closes the dialog in dlg and applies preset id, labelled by pr's "nume", to
 * cheie or to all keys.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SuneteActivityFoaiePunePresetare(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val peToate: Ref.BooleanRef,
    private val activity: SuneteActivity,
    private val id: String,
    private val global: Ref.BooleanRef,
    private val pr: JSONObject,
    private val cheie: String,
) : () -> Unit {
    override fun invoke() {
        // the dialog is a lateinit value that must be set before this runs
        (dlg.element ?: throw UninitializedPropertyAccessException("lateinit property dlg has not been initialized")).dismiss()
        // The choice uses peToate's value when clicked; false calls punePresetare for cheie alone.
        if (peToate.element)
            // Unlike the library actions, id fills puneTotPeste's first slot and the second slot
            // is null.
            activity.puneTotPeste(id, null, global.element, pr.optString("nume"))
        else activity.punePresetare(cheie, id, global.element, pr.optString("nume"))
    }
}
