/*
 * Forwards the chosen quantity to the activity's shelf pick, together with the order AWB, the SKU
 * and the shelf's code and name.
 */
package ro.norleza.awbscanner

import org.json.JSONObject

// picks the given quantity from the chosen shelf
internal class ShelfPickChoice(
    private val activity: MainActivity,
    private val orderAwb: String,
    private val sku: String,
    private val sh: JSONObject,
) : (Int) -> Unit {
    override fun invoke(qty: Int) {
        activity.pickProductFromShelf(
            orderAwb,
            sku,
            sh.optString("code"),
            sh.optString("name"),
            true,
            qty = qty,
        )
    }
}
