/*
 * Adapts the held activity's inapoi call into a no-argument function object.
 */
package ro.norleza.awbscanner

class ReturBatchBackPressedInapoi(private val activity: ReturBatchActivity) : () -> Unit {
    override fun invoke() {
        activity.inapoi()
    }
}
