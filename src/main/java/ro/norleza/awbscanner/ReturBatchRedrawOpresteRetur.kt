/*
 * Wraps the held activity's opresteRetur call as a parameterless () -> Unit callable.
 */
package ro.norleza.awbscanner

class ReturBatchRedrawOpresteRetur(private val activity: ReturBatchActivity) : () -> Unit {
    override fun invoke() {
        activity.opresteRetur()
    }
}
