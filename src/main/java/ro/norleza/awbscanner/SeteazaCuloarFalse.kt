/*
 * Calls seteazaCuloar(false) only when cul is true, so a false state makes no call.
 */
package ro.norleza.awbscanner

internal class SeteazaCuloarFalse(private val cul: Boolean, private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() {
        if (cul) activity.seteazaCuloar(false)
    }

}
