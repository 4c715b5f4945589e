/*
 * Leaves history mode and reloads, only when history mode is on.
 */
package ro.norleza.awbscanner

internal class BarTabIstoricOn(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        if (activity.istoric) {
            activity.istoric = false
            activity.incarca()
        }
    }

}
