package ro.norleza.awbscanner

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recent — ultimele comenzi/produse deschise, salvate local pe dispozitiv,
 * ca să revii rapid la ele fără să recitești codul de bare.
 */
object Recents {

    data class Item(
        val type: String,   // "order" | "product"
        val label: String,  // comandă (order) sau SKU (product)
        val sub: String,   // magazin (order) | titlu (product)
        val code: String,  // codul brut de căutat la redeschidere
        val sku: String    // SKU (product); altfel gol
    )

    private const val FILE = "awb_recents"
    private const val KEY = "items"
    private const val MAX = 10

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Cheia de dedup: o comandă/produs o dată, nu de mai multe ori dacă o scanezi repetat. */
    private fun keyOf(i: Item): String =
        if (i.type == "product") "P:" + i.sku.lowercase() else "O:" + i.label.lowercase()

    fun list(ctx: Context): List<Item> {
        val out = ArrayList<Item>()
        try {
            // Corrupt JSON is swallowed. Entries parsed before the bad one are kept, so the list
            // may be partial or empty.
            val arr = JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
            for (it in 0 until arr.length()) {
                val o = arr.getJSONObject(it)
                out.add(Item(o.optString("type"), o.optString("label"), o.optString("sub"), o.optString("code"), o.optString("sku")))
            }
        } catch (e: Exception) { }
        return out
    }

    fun push(ctx: Context, type: String, label: String, sub: String, code: String, sku: String) {
        // With a blank code, the SKU is what gets searched on reopen.
        val c = code.ifBlank { sku }
        if (label.isBlank() && sku.isBlank()) return
        val item = Item(type, label, sub, c, sku)
        val key = keyOf(item)
        // Removes the earlier copy and puts the new item first, so the list is newest first and
        // capped at 10.
        val out = list(ctx).filter { keyOf(it) != key }.toMutableList()
        out.add(0, item)
        while (out.size > MAX) out.removeAt(out.size - 1)
        val arr = JSONArray()
        for (x in out) arr.put(
            JSONObject().put("type", x.type).put("label", x.label)
                .put("sub", x.sub).put("code", x.code).put("sku", x.sku)
        )
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    fun pushOrder(ctx: Context, order: String, store: String, code: String) =
        push(ctx, "order", order, store, code, "")

    fun pushProduct(ctx: Context, sku: String, title: String) =
        push(ctx, "product", sku, title, sku, sku)
}
