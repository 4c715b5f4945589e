/*
 * Validates the typed quantity on confirm, then closes the dialog and acts on the mode in the
 * shared Ref: "add" adds, "move" opens a shelf picker feeding AskQtyMoveTarget, and anything else
 * sets the quantity. A refused value leaves the dialog open with the field outlined red.
 */
package ro.norleza.awbscanner

import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Valideaza cantitatea si aplica actiunea aleasa (add / move / set). */
internal class AskQtyConfirm(
    private val input: EditText,
    private val activity: ShelfViewActivity,
    private val sku: String,
    private val current: Int,
    private val mode: Ref.ObjectRef<String>,
    private val dlg: AlertDialog
) : () -> Unit {
    override fun invoke() {
        val raw = input.text.toString().trim()
        val n = raw.toIntOrNull()
        // The lookup key is the lowercased SKU (e.g. "AB12" becomes "ab12"), and when the map has
        // no entry, current is the limit.
        val max = activity.qtyBySku[sku.lowercase(Locale.ROOT)] ?: current
        val err = when {
            n == null || n < 0 -> "Cantitate invalidă"
            // With max 5, a move of 0 or 7 is refused.
            mode.element == "move" && (n < 1 || n > max) -> "Poți muta între 1 și $max"
            else -> null
        }
        // The n == null test also smart-casts n to Int for the calls below.
        if (n == null || err != null) {
            input.setTextColor(Pal.c(R.color.softDangerText))
            (input.background as? GradientDrawable)?.setStroke(
                activity.dp(2), Pal.c(R.color.softDangerText)
            )
            activity.toast(err ?: "Cantitate invalidă")
            return
        }
        dlg.dismiss()
        when (mode.element) {
            "add" -> activity.addQty(sku, n)
            // Mută: întâi alegi raftul destinație.
            "move" -> {
                val from = activity.code
                ShelfPicker.show(
                    activity,
                    "Mută ${sku.uppercase(Locale.ROOT)} — unde?",
                    sku,
                    from,
                    onPick = AskQtyMoveTarget(activity, from, sku, n)
                )
            }
            else -> activity.setQty(sku, n)
        }
    }
}
