/*
 * Handles the reply to a send request: a response goes to ok, a 409 with a pe object opens the
 * other-location dialog, and any other error goes to eroare with a relaunch action.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

    internal class TrimiteCallback(
        private val corp: JSONObject, private val ok: (JSONObject) -> Unit,
        private val renunta: () -> Unit, private val actiuni: ParfumActiuni,
        private val aiciNume: String,
        private val eroare: (Api.ApiException, () -> Unit) -> Unit,
        private val cid: String
    ) : (JSONObject?, Api.ApiException?) -> Unit {
        override fun invoke(resp: JSONObject?, e: Api.ApiException?) {
            val locatieAlta = e?.body?.optJSONObject("pe")
            val cutie = e?.body?.optJSONObject("cutie")
            // The code is taken from the error's cutie if present, else from the request body,
            // else it is empty.
            val cod = cutie?.txt("cod") ?: corp.txt("cod") ?: ""
            when {
                // A response wins even when an error is also passed.
                resp != null -> ok(resp)
                e == null -> renunta()
                // The dialog gets TrimiteMutaRunner and renunta as its two actions; the pe
                // object's name comes from nume, then cod, then empty.
                e.code == 409 && locatieAlta != null -> {
                    Feedback.warn(actiuni.a)
                    val dinNume = locatieAlta.txt("nume") ?: locatieAlta.txt("cod") ?: ""
                    actiuni.dialogAltaLocatie(cod, dinNume, aiciNume,
                        TrimiteMutaRunner(actiuni, corp, aiciNume, ok, renunta, eroare), renunta)
                }
                else -> eroare(e, TrimiteRelansare(actiuni, corp, cid, aiciNume, ok, renunta, eroare))
            }
        }
    }
