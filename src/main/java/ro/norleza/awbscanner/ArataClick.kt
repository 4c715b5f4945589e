/*
 * Click handler that passes a product's sku, aroma and cheie fields to cer, together with the open
 * dialog.
 */
package ro.norleza.awbscanner

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ArataClick(
    private val activity: AlertaRaftActivity,
    private val product: JSONObject,
    private val cutii: Ref.IntRef,
    private val dialog: AlertDialog,
) : (View) -> Unit {
    override fun invoke(v: View) {
        // The box count is read when the view is clicked, so later changes to cutii are used.
        activity.cer(
            product.optString("sku"),
            product.optString("aroma"),
            cutii.element,
            dialog,
            product.optString("cheie"),
        )
    }
}
