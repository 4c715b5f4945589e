/*
 * Enters history mode only when it is off, clears ultimaIstoric, then reloads.
 */
package ro.norleza.awbscanner

internal class BarTabIstoricOff(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.istoric) {
            activity.istoric = true
            activity.ultimaIstoric = null
            activity.incarca()
        }
    }

}
