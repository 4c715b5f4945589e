package ro.norleza.awbscanner

import org.json.JSONObject

/** Scoate N unități ca deteriorate prin [Api.shelfDamage]. */
internal class DamageCall(
    private val activity: ShelfViewActivity,
    private val sc: String,
    private val sku: String,
    private val n: Int
) : () -> JSONObject {
    /**
     * Returns the response of Api.shelfDamage as is; n is not checked here.
     */
    override fun invoke(): JSONObject = Api.shelfDamage(activity, sc, sku, n)
}
