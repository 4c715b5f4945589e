/*
 * Records one scanned box code for an alert. Once enough boxes are scanned, it hands off to
 * activity.trimiteScanate; otherwise it shows the count and redraws the last view.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class AplicaCutieContinuaAction(
    private val nematur: Boolean,
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val lista: MutableList<String>,
    private val cod: String,
    private val c: JSONObject
) : () -> Unit? {

    override fun invoke(): Unit? {
        if (nematur) activity.nematuratConfirmat.add(id)
        lista.add(cod)
        Feedback.ok(activity, "alerta-raft-scan")
        // The required count is the alert's "cutii" value, raised to at least 1. For example,
        // cutii 0 submits after the first scan.
        return if (lista.size >= c.optInt("cutii").coerceAtLeast(1)) activity.trimiteScanate(id)
        else {
            activity.toast("Scanate ${lista.size}/${c.optInt("cutii")}: $cod")
            activity.ultima?.let { activity.deseneaza(it) }
        }
    }
}
