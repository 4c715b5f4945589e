package ro.norleza.awbscanner

import android.widget.TextView
import org.json.JSONObject

/** [+] pe rand: creste cantitatea (maxim 999), o reafiseaza si salveaza lista. */
internal class RandIncrementAction(
    private val r: JSONObject,
    private val activity: EticheteListaActivity,
    private val nr: TextView
) : () -> Unit {
    override fun invoke() {
        // A missing quantity counts as 1, so the first tap gives 2; 999 stays 999.
        r.put("cantitate", (r.optInt("cantitate", 1) + 1).coerceAtMost(EticheteLista.MAX_CANT))
        arata(nr, r)
        activity.salveaza()
    }
}
