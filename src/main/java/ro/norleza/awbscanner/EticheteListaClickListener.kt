package ro.norleza.awbscanner

import android.content.DialogInterface

import org.json.JSONObject

/**
 * Forwards the click, with every captured value plus the dialog and button index, to
 * adaugaRandAroma.
 */
class EticheteListaClickListener(private val aroma: JSONObject, private val cant: Int, private val cuLot: Boolean, private val activity: EticheteListaActivity, private val brand: String, private val pre: JSONObject) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        EticheteListaActivity.adaugaRandAroma(aroma, cant, cuLot, activity, brand, pre, di, i)
    }
}
