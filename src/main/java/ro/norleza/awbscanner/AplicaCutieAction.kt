/*
 * Callback that receives a nematurat flag and an optional response, builds the continuation once,
 * and either runs it directly or runs it only after the user confirms.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

internal class AplicaCutieAction(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val lista: MutableList<String>,
    private val cod: String,
    private val c: JSONObject,
) : (Boolean, JSONObject?) -> Unit {
    override fun invoke(nematurat: Boolean, resp: JSONObject?) {
        val continua = AplicaCutieContinuaAction(
            nematurat, activity, id, lista, cod, c
        )
        if (nematurat) {
            // A null response or a missing gata_la passes an empty string to ziLuna. The date
            // suffix is added only when the result is not blank.
            val gata = activity.ziLuna(resp?.optString("gata_la") ?: "")
            AlertDialog.Builder(activity).setTitle("Încă nematurată")
                .setMessage("Încă nematurată" + (if (gata.isNotBlank()) " (gata pe $gata)" else "") + ". Iei totuși?")
                .setPositiveButton("Da, iau") { _, _ -> continua.invoke() }
                .setNegativeButton("Nu", null)
                .show()
        } else continua.invoke()
    }

}
