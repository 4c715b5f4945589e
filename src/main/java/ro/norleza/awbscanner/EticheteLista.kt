/*
 * Keeps label rows for the Parfumuri station as JSON text in three places. The pending queue and
 * the failed labels are stored through Prefs. The last printed batch and the quantity per barcode
 * are kept in the separate "etichete_ultime" preferences file. Every reader returns a new empty
 * list when nothing is stored or the text cannot be parsed. Savers for the queue and failed list
 * store null instead of an empty array. corp turns rows into the print request body, and
 * trimiteSocket sends ZPL to a printer over a plain TCP socket.
 */
package ro.norleza.awbscanner

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONArray
import org.json.JSONObject

// ================================================================
// Listă etichete parfumuri: coadă persistentă, ultima tipărire și
// etichetele eșuate. Rândurile sunt JSONObject opace.
// ================================================================
object EticheteLista {

    const val STATIE = "Parfumuri"

    /** Cantitatea maximă pe rând. */
    const val MAX_CANT = 999

    const val MAX_RANDURI = 40

    /** Stația curentă e Parfumuri și există o sesiune (token). */
    fun laStatie(ctx: Context): Boolean =
        Statia.curenta(ctx) == STATIE && Prefs.token(ctx) != null

    fun citeste(ctx: Context): MutableList<JSONObject> {
        val s = Prefs.eticheteLista(ctx) ?: return mutableListOf()
        // A parse error or any element that is not an object drops the whole stored list, not just
        // the bad row.
        return try {
            val a = JSONArray(s)
            (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
        } catch (_: Throwable) { mutableListOf() }
    }

    fun salveaza(ctx: Context, lista: List<JSONObject>) {
        // An empty list clears the preference, so citeste falls back to its empty default.
        Prefs.setEticheteLista(ctx,
            if (lista.isEmpty()) null else JSONArray(lista).toString())
    }

    // ── ultima tipărire (pentru «Retipărește») + cantitatea memorată ──
    // ținute separat de coadă.
    private fun pref(ctx: Context) = ctx.getSharedPreferences("etichete_ultime", Context.MODE_PRIVATE)

    fun ultima(ctx: Context): MutableList<JSONObject> {
        return try {
            val s = pref(ctx).getString("lista", null) ?: return mutableListOf()
            val a = JSONArray(s)
            (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
        } catch (_: Throwable) { mutableListOf() }
    }

    /** Ultima cantitate tipărită pentru un cod. */
    fun cantitateUltima(ctx: Context, barcode: String): Int = try {
        // A missing key gives 1, and the stored value is clamped on read: 0 becomes 1 and 1500
        // becomes 999.
        pref(ctx).getInt("cant:$barcode", 1).coerceIn(1, MAX_CANT)
    } catch (_: Throwable) { 1 }

    fun tineMinte(ctx: Context, randuri: List<JSONObject>) {
        try {
            val e = pref(ctx).edit()
                .putString("lista", JSONArray(randuri.map { JSONObject(it.toString()) }).toString())
            for (r in randuri) {
                val bc = r.optString("barcode")
                // Quantities are saved without clamping. Rows with a blank barcode store none, and
                // when barcodes repeat the last row wins.
                if (bc.isNotBlank()) e.putInt("cant:$bc", r.optInt("cantitate", 1))
            }
            // Writes happen asynchronously, and any exception is swallowed, so a failed save goes
            // unnoticed.
            e.apply()
        } catch (_: Throwable) {}
    }

    /** Rândul e gata de tipar? (design + imprimantă + lot/exp). */
    fun complet(r: JSONObject): Boolean =
        r.optString("design").isNotBlank() &&
            r.optString("printerKey").isNotBlank() &&
            r.optString("lot").isNotBlank() &&
            r.optString("exp").isNotBlank()

    /** Corpul JSON pentru tipar: doar câmpurile trimise, plus cantitatea. */
    fun corp(lista: List<JSONObject>): JSONObject {
        val arr = JSONArray()
        lista.forEach { r ->
            arr.put(JSONObject().apply {
                listOf("brand", "design", "printerKey", "variantId", "sku",
                    "barcode", "number", "name", "lot", "exp")
                    .forEach { put(it, r.optString(it)) }
                // The quantity defaults to 1 and is not clamped here.
                put("cantitate", r.optInt("cantitate", 1))
            })
        }
        return JSONObject().put("statie", STATIE).put("randuri", arr)
    }

    // ── etichete eșuate: emise dar netipărite ───────────
    fun esuate(ctx: Context): MutableList<JSONObject> {
        val s = Prefs.eticheteEsuate(ctx) ?: return mutableListOf()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
        } catch (_: Throwable) { mutableListOf() }
    }

    fun salveazaEsuate(ctx: Context, l: List<JSONObject>) {
        Prefs.setEticheteEsuate(ctx,
            if (l.isEmpty()) null else JSONArray(l).toString())
    }

    /** Trimite ZPL-ul direct pe socket; null la succes, altfel mesajul erorii. */
    fun trimiteSocket(host: String, port: Int, zpl: String): String? {
        // Returns an error message without trying to connect when the host or port cannot be
        // valid.
        if (host.isBlank() || port <= 0) return "imprimantă necunoscută"
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 5000)
                s.soTimeout = 10000
                s.getOutputStream().apply { write(zpl.toByteArray(Charsets.UTF_8)); flush() }
            }
            null
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null or blank, so a
            // failure never returns null.
            e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
        }
    }
}
