/*
 * Callback given to verificaCutie: it records the scanned code in scanate, calls Feedback.ok and
 * schedules a redraw.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DialogLocatiiScanare(
    private val nematurScanat: Ref.BooleanRef,
    private val scanate: ArrayList<String>,
    private val cod: String,
    private val activity: AlertaRaftActivity,
    private val lista: LinearLayout,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>
) : (Boolean, JSONObject) -> Unit {
    override fun invoke(nematurat: Boolean, raspuns: JSONObject) {
                // Only ever set to true here, so one nematurat scan keeps the flag raised.
                if (nematurat) nematurScanat.element = true
                scanate.add(cod)
                Feedback.ok(activity, "alerta-raft-scan")
                // redeseneaza is read when the posted task runs, not now.
                lista.post { redeseneaza.element!!() }
            }
}
