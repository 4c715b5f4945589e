/*
 * Holds the current lot for the whole process: orders keyed by order number or code, products
 * keyed by lowercased SKU, tick marks and the lot counters. Screens change these fields directly
 * and then call salveaza, which writes an order session to SharedPreferences as one JSON string.
 * salvat reads that string back only for the same user and within a day. clear resets the lot and
 * bumps lotGen, so background work started for an older lot can notice the change. A few fields
 * are volatile because they are also read by background loaders.
 */
package ro.norleza.awbscanner

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Starea partajată a lotului curent. */
object BatchStore {
    /**
     * While true, salveaza writes nothing, so a restore in progress cannot overwrite the saved
     * copy.
     */
    @Volatile var inRestaurare = false
    var incarcLot = false
    var restaurat = false

    /**
     * Incremented by every clear. Callers capture it before async work and compare it afterwards
     * to drop results meant for an older lot.
     */
    var lotGen = 0

    val entries = LinkedHashMap<String, BEntry>()
    val products = LinkedHashMap<String, BProd>()
    val shelves = LinkedHashMap<String, BShelf>()
    val pickedSkus = LinkedHashSet<String>()
    val pickedLines = LinkedHashSet<String>()
    var batchId = ""
    var lastKey = ""
    var seqCounter = 0
    /** Tipul sesiunii; lotul se salvează doar pentru "order". */
    var sessionKind: String? = null
    var lotCode = ""
    var lotInfo = ""
    var lotLipsa = 0
    var lotSarite = 0
    var lotCuleseAlti = 0
    var lotTotal = 0
    var doarNepregatite = false
    var lotInZbor = ""
    /**
     * Together with lotRestDeLa, these are the count and start position of sheets still to be
     * loaded. A restIncarcator of 0 means no rest loader is recorded.
     */
    @Volatile var lotRest = 0
    @Volatile var lotRestDeLa = 0
    @Volatile var restIncarcator = 0L
    val dinPrevizualizare = HashSet<String>()

    var byAwb = true
    var compact = true
    val autoIncercate = HashSet<String>()

    /**
     * Leaves inRestaurare, restaurat, incarcLot, lotInZbor, byAwb and compact unchanged.
     */
    fun clear() {
        dinPrevizualizare.clear()
        entries.clear(); products.clear(); shelves.clear()
        pickedSkus.clear(); pickedLines.clear()
        sessionKind = null; batchId = ""; lastKey = ""; seqCounter = 0
        lotCode = ""; lotInfo = ""; lotLipsa = 0; lotSarite = 0
        lotCuleseAlti = 0; lotTotal = 0
        doarNepregatite = false
        autoIncercate.clear()
        lotRest = 0; lotRestDeLa = 0; restIncarcator = 0L
        // fiecare golire începe o nouă ediție a lotului
        lotGen++
    }

    private const val PREF_LOT = "batch_lot_salvat"

    /** Salvează lotul de comenzi curent, ca să poată fi reluat; altfel șterge salvarea. */
    fun salveaza(ctx: Context) {
        if (inRestaurare) return
        val sp = ctx.getSharedPreferences(PREF_LOT, Context.MODE_PRIVATE)
        // Any other session kind, or an empty lot, deletes the saved copy rather than keeping a
        // stale one.
        if (sessionKind != "order" || entries.isEmpty()) { sp.edit().remove("lot").apply(); return }
        val ents = JSONArray()
        entries.values.sortedBy { it.seq }.forEach { e ->
            val cod = e.code.ifBlank { e.awb }.takeIf { it.isNotBlank() } ?: return@forEach
            ents.put(JSONObject().put("cod", cod).put("order", e.order)
                .put("prepared", e.prepared).put("activ", e.shipState == 0 && e.hold == null)
                .put("poz", e.pozLot).put("din", e.lotN))
        }
        sp.edit().putString("lot", JSONObject().put("user", Prefs.user(ctx)).put("ts", System.currentTimeMillis())
            .put("batchId", batchId).put("lotCode", lotCode).put("lotInfo", lotInfo)
            .put("lotSarite", lotSarite).put("lotCuleseAlti", lotCuleseAlti).put("lotTotal", lotTotal)
            .put("lotRest", lotRest).put("lotRestDeLa", lotRestDeLa).put("intrari", ents).toString()).apply()
    }

    /** Lotul salvat: al acestui operator, mai nou de o zi și cu cel puțin o intrare. */
    fun salvat(ctx: Context): JSONObject? {
        val sp = ctx.getSharedPreferences(PREF_LOT, Context.MODE_PRIVATE)
        val brut = sp.getString("lot", null) ?: return null
        val j = runCatching { JSONObject(brut) }.getOrNull() ?: return null
        if (j.optString("user") != Prefs.user(ctx)) return null
        // A save older than 24 hours, which is 86,400,000 ms, is ignored; a missing ts reads as 0
        // and also counts as too old.
        if (System.currentTimeMillis() - j.optLong("ts") > 24 * 3600_000L) return null
        return if ((j.optJSONArray("intrari")?.length() ?: 0) > 0) j else null
    }

    /** Câte comenzi active rămân nepregătite într-un lot salvat. */
    fun nemarcate(j: JSONObject): Int {
        val arr = j.optJSONArray("intrari") ?: return 0
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Saved entries without an activ field count as active.
            if (!o.optBoolean("prepared") && o.optBoolean("activ", true)) n++
        }
        return n
    }

    /** Șterge lotul salvat. */
    fun stergeSalvat(ctx: Context) {
        ctx.getSharedPreferences(PREF_LOT, Context.MODE_PRIVATE).edit().remove("lot").apply()
    }
}
