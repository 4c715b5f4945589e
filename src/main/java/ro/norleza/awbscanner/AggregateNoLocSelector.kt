/*
 * Sort key true for aggregates without a location, so located ones sort first when ascending.
 */
package ro.norleza.awbscanner

internal object AggregateNoLocSelector : (BatchPickActivity.Agg) -> Comparable<*> {
    override fun invoke(it: BatchPickActivity.Agg): Boolean = it.loc == null
}
