/*
 * Calls seteazaCuloar(true) only when cul is false, so a true state makes no call.
 */
package ro.norleza.awbscanner

internal class SeteazaCuloarTrue(private val cul: Boolean, private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        if (!cul) activity.seteazaCuloar(true)
    }

}
