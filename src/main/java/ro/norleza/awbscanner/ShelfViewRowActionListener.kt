package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

/**
 * Click pe rândul SKU-ului: deleghează la [ShelfViewActivity.onRowAction].
 */
class ShelfViewRowActionListener(
    private val activity: ShelfViewActivity,
    private val sku: String,
    private val count: Int,
    private val barcode: String,
    private val json: JSONObject
) : View.OnClickListener {
    /**
     * Argument order is sku, count, barcode; the listener for onRowEdit passes barcode before count.
     */
    override fun onClick(view: View) {
        activity.onRowAction(sku, count, barcode, json, view)
    }
}
