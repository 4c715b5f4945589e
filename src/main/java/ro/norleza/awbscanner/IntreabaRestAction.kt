/*
 * Runs the optional gata callback if one was given, otherwise does nothing.
 */
package ro.norleza.awbscanner

internal class IntreabaRestAction(
    private val gata: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        gata?.invoke()
    }
}
