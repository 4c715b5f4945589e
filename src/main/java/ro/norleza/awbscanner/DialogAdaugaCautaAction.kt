/*
 * Runs an aroma search for a brand, design and query, then rebuilds the dialog's result list. The
 * search runs on whatever thread calls invoke, and runOnUiThread moves the view work to the main
 * thread. Each returned aroma becomes a row that closes the dialog and hands the aroma to
 * aromaAleasa. Rows flagged fara_barcode are dimmed and cannot be picked.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

class DialogAdaugaCautaAction(private val activity: EticheteListaActivity, private val brand: String, private val design: String, private val q: String, private val dlg: AlertDialog, private val rezultate: LinearLayout) : () -> Unit {
    override fun invoke() {
        // runCatching stops a failing search from throwing, and its message is shown as text in
        // the results instead.
        val o = runCatching { Api.eticheteArome(activity, "Parfumuri", brand, design, q) }
        activity.runOnUiThread {
            // The dialog may have been closed while the search ran, and in that case the results
            // are dropped.
            if (!dlg.isShowing) return@runOnUiThread
            rezultate.removeAllViews()
            val e = o.exceptionOrNull()
            if (e != null) rezultate.addView(activity.text("Eroare: " + e.message, 14.0f, -2937041))

            if (o.isSuccess) {
                val obj = o.getOrNull() as JSONObject
                val array = obj.optJSONArray("arome")
                if (array != null && array.length() != 0) {
                    // The warning appears only when the key is present and false, so a missing key
                    // shows nothing.
                    if (obj.has("maturare_verificata") && !obj.optBoolean("maturare_verificata")) {
                        rezultate.addView(activity.text("Maturarea nu s-a putut verifica", 13.0f, -4897016, true))
                    }
                    for (i in 0 until array.length()) {
                        val jsonObject = array.getJSONObject(i)
                        // The result is 1 when nematurat is true, or when maturat is present,
                        // non-null and false, and 0 otherwise. For example {maturat:false} gives
                        // 1, while {maturat:null} or no keys gives 0.
                        val nematurat: Int = if (!jsonObject.optBoolean("nematurat")) (if(jsonObject.isNull("maturat")) 0 else if(jsonObject.optBoolean("maturat", true)) 0 else 1) else 1
                        val faraBarcode = jsonObject.optBoolean("fara_barcode")
                        
                        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                        layout.addView(activity.randAroma(jsonObject, 17.0f, Pal.c(if (faraBarcode) R.color.sub2 else R.color.ink1)))
                        val sku = jsonObject.optString("sku").takeIf { it.isNotBlank() }
                        val barcodeNote = if (faraBarcode) "fără barcode real — nu se poate printa" else null
                        // Joins whichever of the SKU and the barcode note exist, giving "SKU ·
                        // note" when both are there and an empty string, which is skipped, when
                        // neither is.
                        val s2 = listOfNotNull(sku, barcodeNote).joinToString(" · ")
                        if (s2.isNotBlank()) layout.addView(activity.text(s2, 13.0f, if (faraBarcode) -2937041 else Pal.c(R.color.sub2)))
                        if (nematurat != 0) layout.addView(activity.text("nematurat · gata la ${Branduri.dataScurta(jsonObject.optString("gata_la"))}", 13.0f, -4897016, true))
                        layout.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(10))
                        // These rows get no click listener, so they cannot be chosen.
                        if (faraBarcode) {
                            layout.alpha = 0.6f
                            layout.setBackgroundColor(444629120)
                        } else {
                            layout.setOnClickListener {
                                dlg.dismiss()
                                activity.aromaAleasa(brand, jsonObject)
                            }
                        }
                        rezultate.addView(layout)
                    }
                } else {
                    // Reached when arome is missing or empty.
                    rezultate.addView(activity.text("Nimic găsit pentru „$q”", 14.0f, Pal.c(R.color.sub2)))
                }
            }
        }
    }
}
