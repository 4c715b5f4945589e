package ro.norleza.awbscanner

import android.widget.TextView
import org.json.JSONObject

/** [-] pe rand: scade cantitatea (minim 1), o reafiseaza si salveaza lista. */
internal class RandDecrementAction(
    private val r: JSONObject,
    private val activity: EticheteListaActivity,
    private val nr: TextView
) : () -> Unit {
    override fun invoke() {
        // A missing quantity counts as 1, and 1 stays 1, so a row never drops below one.
        r.put("cantitate", (r.optInt("cantitate", 1) - 1).coerceAtLeast(1))
        arata(nr, r)
        activity.salveaza()
    }
}
