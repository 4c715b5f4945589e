/*
 * Returns the value stored in alese for the bound id, or sugerat when nothing is stored yet.
 */
package ro.norleza.awbscanner

internal class AlertaRaftRecomandareSugerat(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val sugerat: Int,
) : () -> Int {
    override fun invoke(): Int = activity.alese[id] ?: sugerat
}
