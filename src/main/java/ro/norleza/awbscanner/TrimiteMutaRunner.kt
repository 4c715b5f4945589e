/*
 * Retry step that resends a request body with "muta" set to true, under a fresh cid from
 * Parfum.cid(), with the same callbacks.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

// Retrimite corpul cu "muta" = true și un cid nou.
internal class TrimiteMutaRunner(
    private val actiuni: ParfumActiuni,
    private val corp: JSONObject,
    private val aiciNume: String,
    private val ok: (JSONObject) -> Unit,
    private val renunta: () -> Unit,
    private val eroare: (Api.ApiException, () -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Copying through toString leaves the caller's corp unchanged, so only this resend carries
        // "muta".
        val c = JSONObject(corp.toString()).put("muta", true)
        actiuni.trimite(c, Parfum.cid(), aiciNume, ok, renunta, eroare)
    }
}
