/*
 * Copies the chosen batch's lot and exp into row r, then saves and redraws the list activity.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

class AlegeLotLambda(private val r: JSONObject, private val loturi: List<JSONObject>, private val activity: EticheteListaActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        r.put("lot", loturi[i].optString("lot")).put("exp", loturi[i].optString("exp"))
        activity.salveaza()
        activity.deseneaza()
    }
}
