/*
 * Puts one returned item on a shelf through the API on a worker thread, then reports on the UI
 * thread. Success shows the quantity and the shelf name and bumps the order line by SKU; failure
 * shows the error message.
 */
package ro.norleza.awbscanner

internal class PutReturnOnShelfAction(
    private val activity: MainActivity,
    private val shelfCode: String,
    private val sku: String,
    private val q: Int,
    private val order: String,
) : () -> Unit {
    override fun invoke() {
                val result = runCatching { Api.shelfReturn(activity, shelfCode, sku, q, order) }
                activity.runOnUiThread {
                    result.fold(
                        onSuccess = { j ->
                            Feedback.ok(activity)
                            activity.toast("✓ $q × $sku pus pe ${j.optString("shelf")}")
                            activity.bumpLineBySku(sku)
                        },
                        onFailure = {
                            Feedback.error(activity)
                            activity.toast(it.message ?: "Eroare")
                        })
                    // Cleared in both cases so a following shelf scan does not deduct this SKU
                    // again.
                    activity.lastLineSku = null
                    activity.b.input.setText("")
                    activity.focusInput()
                }
    }
}
