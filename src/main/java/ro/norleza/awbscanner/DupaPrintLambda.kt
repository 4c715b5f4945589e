/*
 * Matches a row only if that exact instance is in randuriOk.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

class DupaPrintLambda(private val randuriOk: ArrayList<JSONObject>) : (JSONObject) -> Boolean {
    override fun invoke(r: JSONObject): Boolean = randuriOk.any { it === r }
}
