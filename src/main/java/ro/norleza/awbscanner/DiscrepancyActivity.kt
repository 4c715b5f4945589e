package ro.norleza.awbscanner

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Stoc de verificat: produsele la care suma de pe rafturi diferă de stocul master.
 * Tap pe rând → stocul master luat după rafturi, sau corecție între rafturi.
 */
class DiscrepancyActivity : EcranActiuni() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        antet("Stoc de verificat")
        reincarca()
    }

    override fun reincarca() = fetch({ Api.stockDiscrepancy(this) }) { render(it) }

    private fun render(j: JSONObject) {
        binding.box.removeAllViews()
        val arr = j.optJSONArray("items")
        if (arr == null || arr.length() == 0) {
            binding.box.addView(gol("Nicio diferență — rafturile bat cu stocul master.")); return
        }
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            val shelf = d.optInt("shelf_qty"); val master = d.optInt("master_qty"); val dif = shelf - master
            rand(pastila(if (dif > 0) "+$dif" else "$dif", if (dif < 0) 0xFFD32F2F.toInt() else 0xFFB54708.toInt()),
                d.txt("title") ?: d.optString("sku"),
                "${d.optString("sku").uppercase()} · rafturi $shelf · master $master") { rowDialog(d) }
        }
    }

    private fun numeRaft(r: JSONObject) = r.txt("name") ?: r.optString("code")

    /** Rafturile produsului + cele două corecții. */
    private fun rowDialog(d: JSONObject) {
        val sku = d.optString("sku"); val shelf = d.optInt("shelf_qty")
        val sh = d.optJSONArray("shelves")
        val rafturi = (0 until (sh?.length() ?: 0)).map { sh!!.getJSONObject(it) }
        val lista = rafturi.joinToString("\n") { "• ${numeRaft(it)}: ${it.optInt("qty")} buc" }
        val b = AlertDialog.Builder(this)
            .setTitle(sku)
            .setMessage("Pe rafturi: $shelf · master: ${d.optInt("master_qty")}" + if (lista.isBlank()) "" else "\n\n$lista")
            .setPositiveButton("Master = rafturi ($shelf)") { _, _ ->
                trimite({ Api.setStock(this, sku, shelf, null, true) }) { toast("Stoc master: $shelf × $sku") }
            }
            .setNegativeButton("Renunță", null)
        if (rafturi.isNotEmpty()) b.setNeutralButton("Mută între rafturi") { _, _ -> transferSursa(sku, rafturi) }
        b.show()
    }

    /** Corecție: de pe un raft al produsului pe altul, cu cantitatea aleasă. */
    private fun transferSursa(sku: String, rafturi: List<JSONObject>) {
        AlertDialog.Builder(this).setTitle("De pe ce raft?")
            .setItems(rafturi.map { "${numeRaft(it)} (${it.optInt("qty")})" }.toTypedArray()) { _, i ->
                val src = rafturi[i]; val from = src.optString("code")
                ShelfPicker.show(this, "Pe ce raft muți $sku?", sku, excludeCode = from, allowRebut = true) { to, label ->
                    val et = EditText(this).apply {
                        inputType = InputType.TYPE_CLASS_NUMBER; gravity = Gravity.CENTER
                        setText(src.optInt("qty").toString()); setSelectAllOnFocus(true)
                    }
                    AlertDialog.Builder(this).setTitle("Câte muți pe $label?")
                        .setView(LinearLayout(this).apply { setPadding(dp(30), dp(8), dp(30), 0); addView(et) })
                        .setPositiveButton("Mută") { _, _ ->
                            val q = et.text.toString().trim().toIntOrNull() ?: 0
                            if (q <= 0) return@setPositiveButton toast("Cantitate invalidă")
                            trimite({ Api.shelfTransfer(this, from, to, sku, q, corectie = true) }) { toast("Mutat $q × $sku pe $label") }
                        }
                        .setNegativeButton("Renunță", null).show()
                }
            }
            .setNegativeButton("Renunță", null).show()
    }
}
