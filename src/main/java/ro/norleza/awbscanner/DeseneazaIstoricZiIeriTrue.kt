/*
 * Sets ziIeri to true and clears helperFiltru, then reloads the history with both.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricZiIeriTrue(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() { activity.ziIeri = true; activity.helperFiltru = ""; activity.incarcaIstoric() }
}
