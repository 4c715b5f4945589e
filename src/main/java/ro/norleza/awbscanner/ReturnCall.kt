package ro.norleza.awbscanner

import org.json.JSONObject

internal class ReturnCall(
    private val activity: ShelfViewActivity,
    private val sc: String,
    private val sk: String,
    private val n: Int,
    private val orderRef: String
) : () -> JSONObject {
    /**
     * Forwards orderRef and n unchanged, without any validation here.
     */
    override fun invoke(): JSONObject = Api.shelfReturn(activity, sc, sk, n, orderRef)
}
