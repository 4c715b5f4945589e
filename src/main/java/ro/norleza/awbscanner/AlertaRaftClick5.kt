package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

/**
 * Click listener that passes its captured values and the clicked view to
 * AlertaRaftActivity.onClick5.
 */
internal class AlertaRaftClick5(
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val jsonObject: JSONObject,
    private val cod: String
) : View.OnClickListener {

    override fun onClick(it: View) {
        AlertaRaftActivity.onClick5(flagA, flagB, activity, id, jsonObject, cod, it)
    }
}
