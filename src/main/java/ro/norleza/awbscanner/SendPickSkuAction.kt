/*
 * Binds a fixed AWB and order, so a later call with a SKU and an optional excuse reaches
 * lipsaRest.
 */
package ro.norleza.awbscanner

internal class SendPickSkuAction(
    private val activity: MainActivity,
    private val awbR: String,
    private val orderR: String,
) : (String, String?) -> Unit {
    override fun invoke(sku: String, excuse: String?) = activity.lipsaRest(awbR, orderR, sku, excuse)
}
