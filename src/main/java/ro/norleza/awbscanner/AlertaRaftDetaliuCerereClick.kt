/*
 * Binds six values at construction, so a row can later call AlertaRaftActivity.detaliuCerere with
 * them and the clicked view, without building a lambda.
 */
package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

/**
 * Click listener that passes its captured values and the clicked view to
 * AlertaRaftActivity.detaliuCerere.
 */
internal class AlertaRaftDetaliuCerereClick(
    private val eu: Boolean,
    private val admin: Boolean,
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val jsonObject: JSONObject,
    private val cod: String
) : View.OnClickListener {

    override fun onClick(it: View) {
        // Argument order matches the constructor, with the view appended last.
        AlertaRaftActivity.detaliuCerere(eu, admin, activity, id, jsonObject, cod, it)
    }
}
