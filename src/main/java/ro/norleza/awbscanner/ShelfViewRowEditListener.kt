package ro.norleza.awbscanner

import android.view.View
import android.widget.TextView
import org.json.JSONObject

/**
 * Click pe rând cu eticheta `label`: deleghează la [ShelfViewActivity.onRowEdit].
 */
class ShelfViewRowEditListener(
    private val activity: ShelfViewActivity,
    private val sku: String,
    private val barcode: String,
    private val count: Int,
    private val json: JSONObject,
    private val label: TextView
) : View.OnClickListener {
    /**
     * Argument order differs from onRowAction: barcode comes before count, and the row's label view
     * is passed along.
     */
    override fun onClick(view: View) {
        activity.onRowEdit(sku, barcode, count, json, label, view)
    }
}
