/*
 * Sort key giving an aggregate's location, with a null loc sorting as an empty string.
 */
package ro.norleza.awbscanner

internal object AggregateLocSelector : (BatchPickActivity.Agg) -> Comparable<*> {
    override fun invoke(it: BatchPickActivity.Agg): String = it.loc ?: ""
}
