/*
 * Sends a SKU's new default shelf code to Api.productDefaultShelf off the UI thread. On success it
 * stores the new shelf name and code on the shared product record and on matching batch lines,
 * then confirms and redraws. On failure it plays an error and shows the message.
 */
package ro.norleza.awbscanner

import android.view.View

internal class ChangeDefaultShelfTask(
    private val activity: BatchPickActivity,
    private val sku: String,
    private val code: String,
    private val name: String,
) : () -> Unit {
    override fun invoke() {
        val rez = runCatching { Api.productDefaultShelf(activity, sku, code) }
        activity.runOnUiThread {
            activity.busy = false; activity.b.progress.visibility = View.GONE
            rez.fold(
                onSuccess = {
                    val k = sku.lowercase()
                    // actualizează global: produse + toate liniile cu acest SKU
                    BatchStore.products[k]?.let { it.loc = name; it.locCode = code }
                    for (e in BatchStore.entries.values) {
                        // SKU is matched case-insensitively, and only the first line with that SKU
                        // in each entry is replaced.
                        val i = e.lines.indexOfFirst { it.sku.lowercase() == k }
                        if (i < 0) continue
                        val l = e.lines[i]
                        // Line is rebuilt rather than mutated, keeping sku, title, qty, variant
                        // and canonic and swapping in the new shelf name and code.
                        e.lines.set(i, BLine(l.sku, l.title, l.qty, name, l.variant, code, canonic = l.canonic))
                    }
                    Feedback.ok(activity)
                    activity.toast("${sku.uppercase()}: se ia de pe $name — de acolo se scade stocul")
                    activity.redraw()
                },
                onFailure = {
                    Feedback.error(activity)
                    activity.toast(it.message ?: "Nu s-a putut schimba raftul")
                },
            )
        }
    }
}
