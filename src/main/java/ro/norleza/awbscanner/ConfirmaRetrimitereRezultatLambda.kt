/*
 * Handles resend results: rows whose pair carries a non-null error string are stored as failed,
 * then the list is redrawn and a summary is shown.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

class ConfirmaRetrimitereRezultatLambda(private val activity: EticheteListaActivity) : (List<Pair<JSONObject, String?>>) -> Unit {
    override fun invoke(rez: List<Pair<JSONObject, String?>>) {
        EticheteLista.salveazaEsuate(activity, rez.filter { it.second != null }.map { it.first })
        activity.deseneaza()
        activity.rezumat(rez, listOf())
    }
}
