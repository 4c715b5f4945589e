/*
 * Sets ziIeri to false and clears helperFiltru, then reloads the history with both.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricZiIeriFalse(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() { activity.ziIeri = false; activity.helperFiltru = ""; activity.incarcaIstoric() }
}
