/*
 * Sends the new name for the activity's current shelf code through Api.shelfDefine.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

internal class RenameCall(
    private val activity: ShelfViewActivity,
    private val nume: String
) : () -> JSONObject {
    override fun invoke(): JSONObject = Api.shelfDefine(activity, activity.code, nume)
}
