/*
 * Receives the picked target shelf and hands it, with the source shelf, SKU and quantity, to
 * activity.muta.
 */
package ro.norleza.awbscanner

/** Mută produsul în raftul ales din [ShelfPicker]. */
internal class AskQtyMoveTarget(
    private val activity: ShelfViewActivity,
    private val src: String,
    private val sku: String,
    private val n: Int?
) : (String, String) -> Unit {
    override fun invoke(toCode: String, toName: String) {
        activity.muta(src, sku, n, toCode, toName)
    }
}
