package ro.norleza.awbscanner

import org.json.JSONObject

/** Daca cererea e marcata urgenta. */
internal object UrgentSelector : (JSONObject) -> Boolean {
    /**
     * A missing "urgent" key reads as false.
     */
    override fun invoke(it: JSONObject): Boolean = it.optBoolean("urgent")
}
