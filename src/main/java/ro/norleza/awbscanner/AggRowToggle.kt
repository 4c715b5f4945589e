package ro.norleza.awbscanner

// comută articolul între ales și neales, apoi redesenează lista
internal class AggRowToggle(
    private val picked: Boolean,
    private val key: String,
    private val activity: BatchPickActivity,
) : () -> Unit {
    override fun invoke() {
        // Flips using the picked state captured when the row was built, not the current set.
        if (picked) BatchStore.pickedSkus.remove(key) else BatchStore.pickedSkus.add(key)
        Feedback.ok(activity)
        activity.redraw()
    }
}
