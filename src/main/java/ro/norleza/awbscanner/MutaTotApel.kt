/*
 * Request step for moving everything from dinCod to inCod, so ScrieRunner passes the same cid as
 * uuid on each network retry.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class MutaTotApel(
    private val actiuni: ParfumActiuni,
    private val dinCod: String,
    private val inCod: String
) : (String) -> JSONObject {
    override fun invoke(uuid: String): JSONObject =
        Api.parfumMutaTot(actiuni.a, dinCod, inCod, uuid, actiuni.statie())
}
