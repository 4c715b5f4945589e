/*
 * Binds six values at construction, so a click can call AlertaRaftActivity.locatiiCerere with them
 * and the clicked view, in constructor order.
 */
package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

/**
 * Click listener that passes its captured values and the clicked view to
 * AlertaRaftActivity.locatiiCerere.
 */
internal class AlertaRaftLocatiiClick(
    private val eu: Boolean,
    private val admin: Boolean,
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val jsonObject: JSONObject,
    private val cod: String
) : View.OnClickListener {

    override fun onClick(it: View) {
        // The clicked view goes last.
        AlertaRaftActivity.locatiiCerere(eu, admin, activity, id, jsonObject, cod, it)
    }
}
