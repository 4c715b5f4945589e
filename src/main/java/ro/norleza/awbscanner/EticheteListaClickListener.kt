package ro.norleza.awbscanner

import android.content.DialogInterface

import org.json.JSONObject

/**
 * Forwards the click, with every captured value plus the dialog and button index, to
 * onClickLambda6.
 */
class EticheteListaClickListener(private val obj: JSONObject, private val index: Int, private val flag: Boolean, private val activity: EticheteListaActivity, private val text: String, private val obj2: JSONObject) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        EticheteListaActivity.onClickLambda6(obj, index, flag, activity, text, obj2, di, i)
    }
}
