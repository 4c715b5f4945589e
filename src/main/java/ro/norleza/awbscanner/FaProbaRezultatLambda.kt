/*
 * Handles the result of a 10-label test print. Only the first result's error is checked. If it is
 * set, the user is told the test never reached the printer. Otherwise the user is asked to check
 * the labels, and agreeing calls restDupaProba with corp and op to print the rest.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

class FaProbaRezultatLambda(private val activity: EticheteListaActivity, private val jobSocket: JSONObject, private val corp: JSONObject, private val op: String) : (List<Pair<JSONObject, String?>>) -> Unit {
    override fun invoke(rez: List<Pair<JSONObject, String?>>) {
        // An empty result list counts as success here.
        val eroareInceput = rez.firstOrNull()?.second
        if (eroareInceput != null) {
            AlertDialog.Builder(activity).setMessage("Proba n-a ajuns la imprimantă: $eroareInceput").setPositiveButton("OK", null).show()
        } else {
            AlertDialog.Builder(activity).setTitle("Proba de 10 etichete").setMessage("Uită-te la etichete pe ${jobSocket.optString("printer")}.\nArată bine? Continui cu restul listei.")
                .setPositiveButton("Da, printează restul") { _, _ -> activity.restDupaProba(corp, op) }
                .setNegativeButton("Nu, opresc", null)
                .show()
        }
    }
}
