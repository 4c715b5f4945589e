package ro.norleza.awbscanner

import org.json.JSONObject

/**
 * n is the number of bottles taken out, passed to the API as is.
 */
internal class ScoateFlacoaneApel(
    private val actiuni: ParfumActiuni,
    private val cod: String,
    private val n: Int,
    private val motiv: String
) : (String) -> JSONObject {
    override fun invoke(uuid: String): JSONObject =
        Api.parfumScoateFlacoane(actiuni.a, cod, n, motiv, uuid, actiuni.statie())
}
