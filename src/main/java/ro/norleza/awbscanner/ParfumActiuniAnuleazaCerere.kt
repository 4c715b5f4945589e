/*
 * Builds the cancel request for one code: given a string k, it calls Api.parfumAnuleaza with the
 * instance's a, the captured code and reason, k, and the current station.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ParfumActiuniAnuleazaCerere(
    private val parfum: ParfumActiuni,
    private val cod: String,
    private val motiv: String
) : Lambda<JSONObject>(1), (String) -> JSONObject {
    override fun invoke(k: String): JSONObject {
        // statie() is read on every call, not when the callback is built.
        return Api.parfumAnuleaza(this.parfum.a, this.cod, this.motiv, k, this.parfum.statie())
    }
}
