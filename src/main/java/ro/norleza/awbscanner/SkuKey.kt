/*
 * Sort key that returns a BProd's sku as its comparable value.
 */
package ro.norleza.awbscanner

private object SkuKey : kotlin.Function1<BProd, Comparable<*>?> {
    override fun invoke(it: BProd) = it.sku
}
