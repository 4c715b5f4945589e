/*
 * Records the value i for the bound id in alese, replacing any earlier value.
 */
package ro.norleza.awbscanner

internal class AlertaRaftRecomandareSet(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : (Int) -> Unit {
    override fun invoke(i: Int) { activity.alese[id] = i }
}
