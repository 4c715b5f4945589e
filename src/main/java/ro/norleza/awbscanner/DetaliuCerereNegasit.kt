/*
 * Hands the captured id to the activity's confirmaNegasit when invoked.
 */
package ro.norleza.awbscanner

internal class DetaliuCerereNegasit(private val activity: AlertaRaftActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.confirmaNegasit(id)
}
