/*
 * Toggles lineKey in BatchStore.pickedLines based on checked, then calls Feedback.ok and redraws
 * the activity.
 */
package ro.norleza.awbscanner

internal class ProductLineToggle(
    val checked: Boolean,
    val lineKey: String,
    val activity: BatchPickActivity
) : () -> Unit {
    override fun invoke() {
        if (checked) BatchStore.pickedLines.remove(lineKey)
        else BatchStore.pickedLines.add(lineKey)
        Feedback.ok(activity)
        activity.redraw()
    }
}
