/*
 * Invoking it calls Api.alertaEliberez with the activity, "Parfumuri" and cul, returning its
 * JSONObject.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

/** Apelul alertaEliberez pentru codul dat. */
internal class EliberezCall(private val activity: AlertaRaftActivity, private val cul: String) :
    () -> JSONObject {
    override fun invoke(): JSONObject = Api.alertaEliberez(activity, "Parfumuri", cul)
}
