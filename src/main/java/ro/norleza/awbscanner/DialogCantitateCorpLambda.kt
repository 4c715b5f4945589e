/*
 * Handles a quantity pick: closes the dialog held in the shared reference, if one is set, then
 * applies the chosen quantity to row r.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class DialogCantitateCorpLambda(private val dlg: Ref.ObjectRef<AlertDialog?>, private val activity: EticheteListaActivity, private val r: JSONObject) : (Int) -> Unit {
    override fun invoke(i: Int) {
        dlg.element?.dismiss()
        activity.seteazaCantitate(r, i)
    }
}
