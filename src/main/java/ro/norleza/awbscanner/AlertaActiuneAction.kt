/*
 * Sends one action (ce) for a shelf alert through Api.alertaActiune and reports the outcome on the
 * UI thread. The call is retried once after 1.5 seconds when it fails with an ApiException of code
 * -1, and the blocking sleep means invoke must run off the UI thread. On the UI side it hides the
 * progress bar, updates the activity's per-alert scan state, gives feedback and reloads the list
 * quietly after either outcome.
 */
package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

internal class AlertaActiuneAction(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val ce: String,
    private val locatie: String?,
    private val nematurat: Boolean,
    private val cutii: List<String>,
    private val cate: Int,
    private val op: String
) : () -> Unit {

    override fun invoke() {
        // A null locatie is sent as an empty string, and any Throwable is captured so the UI block
        // still runs.
        var result: Result<JSONObject> = try {
            Result.success(Api.alertaActiune(activity, id, ce, locatie ?: "", nematurat, cutii, cate, op))
        } catch (t: Throwable) {
            Result.failure(t)
        }
        val firstErr = result.exceptionOrNull()
        // Only code -1 triggers the single retry; every other failure goes straight to the UI.
        if (firstErr is Api.ApiException && firstErr.code == -1) {
            Thread.sleep(1500)
            result = try {
                Result.success(Api.alertaActiune(activity, id, ce, locatie ?: "", nematurat, cutii, cate, op))
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
        activity.runOnUiThread {
            // If the activity is closing, all UI work is skipped, including the quiet reload.
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            result.onSuccess { resp ->
                // preluat => opreste alarma
                if (ce == "preluat") AlarmaRaft.opreste(activity.applicationContext)
                Feedback.ok(activity, "alerta-raft-$ce")
                // After a successful "adus", the alert's entries in scanatePeCerere and
                // nematuratConfirmat are removed, so a later scan for the same id starts from
                // zero.
                if (ce == "adus") {
                    activity.scanatePeCerere.remove(id)   // reset scanare
                    activity.nematuratConfirmat.remove(id)
                }
                val scoaseArr = resp.optJSONArray("scoase")
                // An empty "scoase" array is treated like a missing one, so no toast is shown.
                val scoase = if (scoaseArr != null && scoaseArr.length() > 0) scoaseArr else null
                scoase?.let { arr ->
                    val presupus = cutii.isEmpty() && ce == "adus" &&
                        (0 until arr.length()).any { arr.getJSONObject(it).optBoolean("presupus") }
                    // The "(presupus)" prefix appears only for "adus" sent with no scanned boxes
                    // when at least one removed item has presupus true. For example, items A on R1
                    // (flagged) and B with a blank loc_nume give "Scos (presupus) A de pe R1, B".
                    val prefix = if (presupus) "Scos (presupus) " else "Scos "
                    activity.toast(prefix + (0 until arr.length()).joinToString(", ") { i ->
                        val o = arr.getJSONObject(i)
                        val le = o.optString("loc_nume")
                        o.optString("cod") + if (le.isBlank()) "" else " de pe $le"
                    })
                }
                activity.incarca(tacut = true)
            }
            result.onFailure { e ->
                if (ce == "adus" && cutii.isNotEmpty() && e is Api.ApiException && e.code == 409) {
                    // Code 409 on an "adus" that carried scanned boxes clears the scan state and
                    // raises eroareTare instead of the plain error toast.
                    activity.scanatePeCerere.remove(id)
                    activity.nematuratConfirmat.remove(id)
                    activity.eroareTare(e.message ?: "Cutie greșită")
                } else {
                    Feedback.error(activity)
                    activity.toast(e.message.toString())
                }
                activity.incarca(tacut = true)
            }
        }
    }
}
