/*
 * Sets the captured entry's anulatScos flag to true when invoked.
 */
package ro.norleza.awbscanner

internal class EcranRosuScanAction(
    private val entry: BEntry,
) : () -> Unit {
    override fun invoke() {
        entry.anulatScos = true
    }
}
