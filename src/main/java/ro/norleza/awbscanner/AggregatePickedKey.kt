/*
 * Sort key true when the aggregate's cheie is already picked, so unpicked ones sort first
 * ascending.
 */
package ro.norleza.awbscanner

internal object AggregatePickedKey : (BatchPickActivity.Agg) -> Comparable<*> {
    override fun invoke(it: BatchPickActivity.Agg): Boolean = it.cheie in BatchStore.pickedSkus
}
