/*
 * Handles picking a brand in the add dialog: stores its code as the chosen brand, refreshes the
 * brand button, clears old results and remembers the choice.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class DialogAdaugaBrandLambda(private val activity: EticheteListaActivity, private val bs: List<JSONObject>, private val rezultate: LinearLayout, private val brandBtn: TextView) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.brandAles = bs[i].optString("code")
        EticheteListaActivity.dialogAdaugaArataBrand(brandBtn, activity, bs)
        rezultate.removeAllViews()
        // A failure to save the choice is swallowed, so the selection still applies.
        runCatching { activity.getSharedPreferences("etichete_ultime", 0).edit().putString("brand", activity.brandAles).apply() }
    }
}
