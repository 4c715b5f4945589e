/*
 * Handles the result of a correction request, with the cases checked in order. Null reports the
 * failure through esecScriere, test mode only reloads, and an unchanged result warns without
 * reloading. Otherwise it gives success feedback, shows a toast naming the code and reloads.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ParfumActiuniCorecteazaRezultat(
    private val parfum: ParfumActiuni,
    private val cod: String
) : Lambda<Unit>(2), (JSONObject?, Api.ApiException?) -> Unit {
    override fun invoke(obj: JSONObject?, e: Api.ApiException?) {
        if (obj == null) {
            this.parfum.esecScriere(e)
        } else if (obj.optBoolean("test_mode")) {
            this.parfum.reincarca()
        } else if (obj.optBoolean("neschimbat")) {
            // The server accepted the request but nothing changed
            Feedback.warn(this.parfum.a)
            this.parfum.toast("Modificări: 0")
        } else {
            Feedback.ok(this.parfum.a)
            this.parfum.toast("Corectată: " + this.cod)
            this.parfum.reincarca()
        }
    }
}
