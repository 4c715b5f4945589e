/*
 * After the rename succeeds, stores the new name on the activity, resets the title text and
 * reloads.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class RenameDone(
    private val activity: ShelfViewActivity,
    private val nume: String
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        activity.name = nume
        activity.b.title.text = "Raft"
        activity.load()
    }
}
