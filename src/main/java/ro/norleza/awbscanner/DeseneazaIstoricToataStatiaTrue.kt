/*
 * Sets toataStatia to true on the activity, then reloads the history.
 */
package ro.norleza.awbscanner

internal class DeseneazaIstoricToataStatiaTrue(private val activity: AlertaRaftActivity) : () -> Unit {
    override fun invoke() { activity.toataStatia = true; activity.incarcaIstoric() }
}
