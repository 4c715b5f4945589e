/*
 * Wraps the held activity's inapoi call as a parameterless () -> Unit callable.
 */
package ro.norleza.awbscanner

class ReturBatchOnCreateInapoi(private val activity: ReturBatchActivity) : () -> Unit {
    override fun invoke() {
        activity.inapoi()
    }
}
