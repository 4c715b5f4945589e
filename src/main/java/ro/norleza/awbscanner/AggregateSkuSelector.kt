/*
 * Sort key that returns an aggregate's sku string unchanged.
 */
package ro.norleza.awbscanner

internal object AggregateSkuSelector : (BatchPickActivity.Agg) -> Comparable<*> {
    override fun invoke(it: BatchPickActivity.Agg): String = it.sku
}
