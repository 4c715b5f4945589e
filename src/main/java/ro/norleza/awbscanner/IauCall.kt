/*
 * Invoking it calls Api.alertaIau for "Parfumuri" with cul and the forteaza flag fixed at
 * construction.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

/** Apelul alertaIau pentru codul dat. */
internal class IauCall(private val activity: AlertaRaftActivity, private val cul: String, private val forteaza: Boolean) : () -> JSONObject {
    override fun invoke(): JSONObject =
        Api.alertaIau(activity, "Parfumuri", cul, forteaza)
}
