/*
 * Hands the captured id to the activity's confirmaAnulare when invoked.
 */
package ro.norleza.awbscanner

internal class DetaliuCerereAnulare(private val activity: AlertaRaftActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.confirmaAnulare(id)
}
