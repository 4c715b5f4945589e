/*
 * Success callback for the manual form: it closes the dialog, then passes the JSON reply and
 * locNume on to succesAdaugare.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

// Handler de succes: închide dialogul și afișează succesul.
internal class FormularManualTrimiteSucces(
    private val actiuni: ParfumActiuni,
    private val locNume: String,
    private val dlg: AlertDialog
) : (JSONObject) -> Unit {
    override fun invoke(data: JSONObject) {
        // Any exception from dismiss is swallowed, so succesAdaugare below still runs.
        runCatching { dlg.dismiss() }
        actiuni.succesAdaugare(data, locNume)
    }
}
