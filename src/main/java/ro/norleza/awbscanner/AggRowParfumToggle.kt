/*
 * Toggles key in BatchStore.pickedSkus against the picked flag captured at construction, then
 * confirms and redraws the activity.
 */
package ro.norleza.awbscanner

internal class AggRowParfumToggle(
    private val picked: Boolean,
    private val key: String,
    private val activity: BatchPickActivity,
) : () -> Unit {
    override fun invoke() {
        if (picked) BatchStore.pickedSkus.remove(key) else BatchStore.pickedSkus.add(key)
        Feedback.ok(activity)
        activity.redraw()
    }
}
