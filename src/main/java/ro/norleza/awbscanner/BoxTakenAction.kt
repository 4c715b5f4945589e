/*
 * Callback that forwards the given SKU to activity.boxTaken when invoked.
 */
package ro.norleza.awbscanner

internal class BoxTakenAction(
    private val activity: ShelfViewActivity,
    private val sku: String
) : () -> Unit {
    override fun invoke() { activity.boxTaken(sku) }
}
