/*
 * Request step for emptying a location, in the apel shape ScrieRunner takes, so it gets
 * ScrieRunner's cid as uuid, unchanged across network retries.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class GolesteLocatiaApel(
    private val actiuni: ParfumActiuni,
    private val cod: String,
    private val motiv: String
) : (String) -> JSONObject {
    override fun invoke(uuid: String): JSONObject =
        Api.parfumGoleste(actiuni.a, cod, motiv, uuid, actiuni.statie())
}
