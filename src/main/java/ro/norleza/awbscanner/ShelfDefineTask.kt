/*
 * Calls Api.shelfDefine on the invoking thread and captures any exception. On the UI thread,
 * success stores the shelf code and name, signals ok and redraws. Failure signals an error and
 * shows a toast.
 */
package ro.norleza.awbscanner

internal class ShelfDefineTask(
    private val activity: InventoryActivity,
    private val code: String,
    private val nm: String,
) : () -> Unit {
    override operator fun invoke() {
        val r = runCatching { Api.shelfDefine(activity, code, nm) }
        activity.runOnUiThread {
            r.onSuccess {
                activity.shelfCode = code
                activity.shelfName = nm
                Feedback.ok(activity)
                activity.redraw()
            }.onFailure {
                Feedback.error(activity)
                // Falls back to Eroare when the exception has no message.
                activity.toast(it.message ?: "Eroare")
            }
        }
    }
}
