/*
 * Opens the activity's dialogLocatii for the captured JSON object when invoked.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class DetaliuCerereLocatii(private val activity: AlertaRaftActivity, private val c: JSONObject) : () -> Unit {
    override fun invoke() = activity.dialogLocatii(c)
}
