/*
 * Retry step that resends the same body under the same cid with the same callbacks, unlike
 * TrimiteMutaRunner, which changes both body and cid.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

// Retrimitere cu corp și cid păstrate.
internal class TrimiteRelansare(
    private val actiuni: ParfumActiuni,
    private val corp: JSONObject,
    private val cid: String,
    private val aiciNume: String,
    private val ok: (JSONObject) -> Unit,
    private val renunta: () -> Unit,
    private val eroare: (Api.ApiException, () -> Unit) -> Unit,
) : () -> Unit {
    override fun invoke() {
        actiuni.trimite(corp, cid, aiciNume, ok, renunta, eroare)
    }
}
