/*
 * Handles the result of a cancel request. A null result sends the error to esecScriere, test mode
 * only reloads, and a real success gives positive feedback, shows a toast naming the code and
 * reloads.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ParfumActiuniAnuleazaRezultat(
    private val parfum: ParfumActiuni,
    private val cod: String
) : Lambda<Unit>(2), (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(obj: JSONObject?, e: Api.ApiException?) {
        if (obj == null) {
            this.parfum.esecScriere(e)
        } else if (obj.optBoolean("test_mode")) {
            this.parfum.reincarca()
        } else {
            Feedback.ok(this.parfum.a)
            this.parfum.toast("Anulată: " + this.cod)
            this.parfum.reincarca()
        }
    }
}
