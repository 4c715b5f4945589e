/*
 * Lists staged goods that still wait for a shelf, loaded through the inherited fetch, with a
 * header that totals the quantities and one row per SKU. A tap on a row opens a quantity dialog
 * bounded by what is waiting. Confirming either picks a shelf through ShelfPicker and sends a
 * putaway, or removes the quantity from staging as already shelved. Both submissions go through
 * the inherited trimite.
 */
package ro.norleza.awbscanner

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Punere la raft: marfa primită (staging) care așteaptă raftul; tap pe rând →
 * cantitate + raft ales (ShelfPicker) sau scoatere din așteptare.
 */
class PutawayActivity : EcranActiuni() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        antet("Punere la raft")
        reincarca()
    }

    /**
     * Loads the staging list and redraws the screen from the reply.
     */
    override fun reincarca() = fetch({ Api.stagingList(this) }) { render(it) }

    private fun render(j: JSONObject) {
        binding.box.removeAllViews()
        val arr = j.optJSONArray("items")
        if (arr == null || arr.length() == 0) {
            binding.box.addView(gol("Nimic în așteptare — totul e pus la raft.")); return
        }
        val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
        // The header sums qty over all rows; e.g. rows of 3 and 5 give 8 buc.
        binding.box.addView(sectiune("ÎN AȘTEPTARE (${rows.sumOf { it.optInt("qty") }} buc)"))
        for (s in rows) {
            val sku = s.optString("sku"); val qty = s.optInt("qty"); val days = s.optInt("days")
            // Mai vechi de 2 zile: roșu, ca rândul din Azi în depozit.
            rand(pastila(qty.toString(), if (days > 2) 0xFFD32F2F.toInt() else 0xFF00695C.toInt()),
                s.txt("title") ?: sku,
                sku.uppercase() + (if (days > 0) " · de $days zile" else "") + (s.txt("ref")?.let { " · $it" } ?: "")) {
                // The row's qty becomes the dialog's maximum and its prefilled value.
                rowDialog(sku, s.txt("title"), qty)
            }
        }
    }

    /** Câte bucăți: pe raft (alegi raftul) sau scoase din așteptare (sunt deja pe raft). */
    private fun rowDialog(sku: String, title: String?, max: Int) {
        val et = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true
            gravity = Gravity.CENTER; textSize = 24f; setText(max.toString()); setSelectAllOnFocus(true)
        }
        // Accepts only whole numbers from 1 to max; anything else gives null, and the pressed
        // button shows a toast instead.
        fun qty(): Int? = et.text.toString().trim().toIntOrNull()?.takeIf { it in 1..max }
        AlertDialog.Builder(this)
            .setTitle(sku)
            .setMessage((title?.let { "$it\n" } ?: "") + "În așteptare: $max buc")
            .setView(LinearLayout(this).apply { setPadding(dp(30), dp(8), dp(30), 0); addView(et) })
            .setPositiveButton("Alege raftul") { _, _ ->
                val q = qty() ?: return@setPositiveButton toast("Cantitate invalidă (1–$max)")
                // The quantity is read before the picker opens. The chosen shelf code goes to the
                // server, and its label goes into the toast.
                ShelfPicker.show(this, "Pe ce raft pui $q × $sku?", sku) { code, label ->
                    trimite({ Api.stagingPutaway(this, sku, q, code) }) { toast("+$q pe $label") }
                }
            }
            .setNeutralButton("E deja pe raft") { _, _ ->
                val q = qty() ?: return@setNeutralButton toast("Cantitate invalidă (1–$max)")
                // Sent with reason "deja_pe_raft", so these pieces leave staging without a
                // putaway.
                trimite({ Api.stagingDrop(this, sku, q, "deja_pe_raft") }) { toast("Scos din așteptare: $q × $sku") }
            }
            .setNegativeButton("Renunță", null).show()
    }
}
