/*
 * Runs Api.alertaFacute for the given day, filter and station flag, then posts the outcome to the
 * UI thread. There the result is dropped if the activity is finishing, if history is no longer
 * shown, or if cerereIstoric no longer equals mine. For example, with mine = 3, a response that
 * arrives after cerereIstoric has become 4 is ignored.
 */
package ro.norleza.awbscanner

import android.view.View

internal class AlertaRaftIncarcaIstoric(
    private val activity: AlertaRaftActivity,
    private val zi: String,
    private val helperFiltru: String,
    private val toataStatia: Boolean,
    private val mine: Int,
    private val tacut: Boolean,
) : () -> Unit {
    override fun invoke() {
        // runCatching turns any exception from the request into a failure, so it reaches the
        // UI-thread handler instead of escaping invoke.
        val o = runCatching { Api.alertaFacute(activity, "Parfumuri", zi, helperFiltru, toataStatia) }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            // Ignore stale responses from older history requests
            if (!activity.istoric || mine != activity.cerereIstoric) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            // The response is cached in ultimaIstoric before drawing, and that cache decides how
            // later failures are reported.
            o.onSuccess { r -> activity.ultimaIstoric = r; activity.deseneazaIstoric(r) }
            // With no cached history, the error goes to mesaj. With a cached history the older
            // view stays on screen, and a toast appears only when tacut is false.
            o.onFailure { e ->
                if (activity.ultimaIstoric == null) activity.mesaj("Istoricul nu s-a încărcat: ${e.message}")
                else if (!tacut) activity.toast(e.message.toString())
            }
        }
    }
}
