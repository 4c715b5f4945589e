/*
 * Clears the history filter to an empty string, then reloads the history.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricRandResetFiltru(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() { activity.helperFiltru = ""; activity.incarcaIstoric() }
}
