/*
 * Callback that sets the SKU's quantity to zero through activity.setQty.
 */
package ro.norleza.awbscanner

internal class ZeroQtyAction(
    private val activity: ShelfViewActivity,
    private val sku: String
) : () -> Unit {
    override fun invoke() { activity.setQty(sku, 0) }
}
