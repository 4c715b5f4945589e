/*
 * Stores the captured value as the history filter and reloads the history.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricRandFiltru(private val activity: AlertaRaftActivity, private val u: String) : () -> Unit {
    override fun invoke() { activity.helperFiltru = u; activity.incarcaIstoric() }
}
