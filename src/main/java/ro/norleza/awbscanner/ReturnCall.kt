package ro.norleza.awbscanner

import org.json.JSONObject

internal class ReturnCall(
    private val activity: ShelfViewActivity,
    private val shelfCode: String,
    private val sku: String,
    private val qty: Int,
    private val orderRef: String
) : () -> JSONObject {
    /**
     * Forwards orderRef and qty unchanged, without any validation here.
     */
    override fun invoke(): JSONObject = Api.shelfReturn(activity, shelfCode, sku, qty, orderRef)
}
