package ro.norleza.awbscanner

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Cautarea aromei (cu fallback pe sku-ul primului produs gasit) si afisarea
 * rezultatelor. Iese daca intre timp s-a pornit o cautare mai noua sau
 * activitatea se inchide.
 */
internal class CautaRequest(
    private val activity: AlertaRaftActivity,
    private val q: String,
    private val nr: Int,
    private val cerere: Ref.IntRef,
    private val rezultate: LinearLayout,
    private val dialog: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        var rezp = runCatching {
            Api.alertaAroma(activity, "Parfumuri", q)
        }
        // fara variante pentru q (de minim 6 caractere) — se cauta produsul,
        // iar daca il gaseste, cautarea aromei se repeta cu sku-ul lui
        val varianteGoale = rezp.getOrNull()?.optJSONArray("variante")?.length() == 0
        if (varianteGoale && q.length >= 6) {
            val sku = runCatching {
                Api.productSearch(activity, q).optJSONArray("products")
                    ?.optJSONObject(0)?.optString("sku")
            }.getOrNull()
            // If the product search fails or finds no sku, the first result is kept.
            if (!sku.isNullOrBlank()) {
                rezp = runCatching { Api.alertaAroma(activity, "Parfumuri", sku) }
            }
        }
        activity.runOnUiThread {
            // Comparing nr with cerere drops the results of a search that a newer one replaced.
            if (activity.isFinishing || nr != cerere.element) return@runOnUiThread
            rezp.onSuccess { r -> AlertaRaftActivity.arata(rezultate, activity, dialog, r, q) }
            // On failure the list is replaced with the error text.
            rezp.onFailure { t ->
                rezultate.removeAllViews()
                rezultate.addView(TextView(activity).apply { text = t.message.toString() })
            }
        }
    }
}
