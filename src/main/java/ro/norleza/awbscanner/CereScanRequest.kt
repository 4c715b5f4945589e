/*
 * Sends a scanned code with its urgent flag and op through Api.alertaCereScan, retrying once after
 * 1500 ms on ApiException code -1, then shows a toast on the UI thread. scanInZbor is cleared
 * before the finishing check, so the scanner is freed even when the activity closes. The optional
 * dialog closes only on success.
 */
package ro.norleza.awbscanner

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Cererea dupa cod — cu o reincercare la cod -1 si mesaj distinct pe cod necunoscut.
 * Inchide dialogul (daca exista) la succes.
 */
internal class CereScanRequest(
    private val activity: AlertaRaftActivity,
    private val cod: String,
    private val urgent: Boolean,
    private val op: String,
    private val dialog: AlertDialog?,
) : () -> Unit {
    override fun invoke() {
        var rezultat = runCatching {
            Api.alertaCereScan(activity, "Parfumuri", cod, urgent, op)
        }
        if ((rezultat.exceptionOrNull() as? Api.ApiException)?.code == -1) {
            Thread.sleep(1500)
            rezultat = runCatching {
                Api.alertaCereScan(activity, "Parfumuri", cod, urgent, op)
            }
        }
        activity.runOnUiThread {
            activity.scanInZbor = false  // cererea s-a terminat — scaner liber
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            rezultat.onSuccess { r ->
                val aroma = r.optString("aroma").ifBlank { cod }
                val cerere = r.optJSONObject("cerere") ?: JSONObject()
                // For an existing request with de_cate_ori 3, urgent true and no name, the toast
                // reads Era deja cerut (de 3 ori) · acum URGENT.
                val mesaj = if (r.optString("cum") == "existenta") {
                    val n = cerere.optInt("de_cate_ori")
                    val tema = if (urgent) " · acum URGENT" else ""
                    // The literal string null counts as no name, the same as blank.
                    val nume = cerere.optString("preluat_nume").takeIf {
                        it.isNotBlank() && it != "null"
                    }
                    val cine = if (nume != null) " · îl aduce $nume" else ""
                    "Era deja cerut (de $n ori)$tema$cine"
                } else {
                    "Cerut: $aroma · helperul e anunțat"
                }
                Feedback.ok(activity, "alerta-raft-cer")
                dialog?.dismiss()   // cererea a mers — dialogul se inchide
                activity.toast(mesaj)
            }
            rezultat.onFailure { t ->
                Feedback.error(activity)
                // For codes 404, 400 and 409 the server message is shown as is, or Cod necunoscut
                // when there is none; other failures get the Cererea n-a plecat prefix.
                val cod404 = (t as? Api.ApiException)?.code in listOf(404, 400, 409)
                activity.toast(
                    if (cod404) t.message ?: "Cod necunoscut: $cod"
                    else "Cererea n-a plecat: ${t.message}"
                )
            }
            activity.incarca(true)
        }
    }
}
