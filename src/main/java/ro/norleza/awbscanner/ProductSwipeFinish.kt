/*
 * A no-argument callback that finishes the given activity each time it is invoked.
 */
package ro.norleza.awbscanner

internal class ProductSwipeFinish(private val activity: ProductActivity) : () -> Unit {
    override fun invoke() { finishActivity() }

    private fun finishActivity() {
        activity.finish()
    }
}
