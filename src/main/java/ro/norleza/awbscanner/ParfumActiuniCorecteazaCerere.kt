/*
 * Builds the correction request for one code: given k, it calls Api.parfumCorecteaza with the
 * captured fields object and reason, k, and statie() read at call time.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class ParfumActiuniCorecteazaCerere(
    private val parfum: ParfumActiuni,
    private val cod: String,
    private val campuri: JSONObject,
    private val motiv: String
) : Lambda<JSONObject>(1), (String) -> JSONObject {
    override fun invoke(k: String): JSONObject {
        return Api.parfumCorecteaza(this.parfum.a, this.cod, this.campuri, this.motiv, k, this.parfum.statie())
    }
}
