/*
 * Sets toataStatia to false on the activity, then reloads the history.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricToataStatiaFalse(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() { activity.toataStatia = false; activity.incarcaIstoric() }
}
