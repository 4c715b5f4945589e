package ro.norleza.awbscanner

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every endpoint reads base(ctx) and auth(ctx) again on each call, so nothing about the server or
 * the Authorization value is cached in this class.
 */
class Api {
    companion object {
        /**
         * This media type also labels the empty POST bodies, because every other endpoint carries
         * its parameters in the query string.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    // --- endpoint-uri -------------------------------------------------------------------

    fun can(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/scan-can")
            .header("Authorization", auth(ctx)).get().build())

    // stoc pentru un SKU
    fun productStock(ctx: Context, sku: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/product/${java.net.URLEncoder.encode(sku.trim(), "UTF-8")}/stock")
            .header("Authorization", auth(ctx)).get().build())

    // info articol după SKU; store opțional
    fun product(ctx: Context, sku: String, store: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/product/${java.net.URLEncoder.encode(sku.trim(), "UTF-8")}" +
                 (if (store.isBlank()) "" else "?store=${java.net.URLEncoder.encode(store, "UTF-8")}"))
            .header("Authorization", auth(ctx)).get().build())

    // plasează codul scanat la locația zone/rack/level, pentru SKU-ul dat
    private fun placeEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Only the scanned code and zone/rack/level are trimmed. The SKU goes out exactly as given.
     */
    fun place(ctx: Context, code: String, sku: String, zone: String, rack: String, level: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}/place" +
                 "?sku=${placeEncode(sku)}&zone=${placeEncode(zone.trim())}&rack=${placeEncode(rack.trim())}&level=${placeEncode(level.trim())}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // caută produs după text (SKU / denumire)
    fun productSearch(ctx: Context, q: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/product-search?q=${java.net.URLEncoder.encode(q.trim(), "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    // lista de produse; stoc și categorie se trimit doar dacă nu sunt goale
    private fun productBrowseEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Store, period, sort and limit are always sent, with the defaults "", "30", "open" and 60.
     * Stoc and categorie are left out when blank.
     */
    fun productBrowse(ctx: Context, q: String = "", store: String = "", period: String = "30",
                      sort: String = "open", limit: Int = 60,
                      stoc: String = "", categorie: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/product-browse?q=${productBrowseEncode(q.trim())}&store=${productBrowseEncode(store)}" +
                 "&period=${productBrowseEncode(period)}&sort=${productBrowseEncode(sort)}&limit=$limit" +
                 (if (stoc.isBlank()) "" else "&stoc=${productBrowseEncode(stoc)}") +
                 (if (categorie.isNotBlank()) "&categorie=${productBrowseEncode(categorie)}" else ""))
            .header("Authorization", auth(ctx)).get().build())

    // completare locație zone/rack/level; code și sku opționale
    private fun locationsFillEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * All five parameters are always sent. A code or SKU that is not given goes out as an empty
     * value.
     */
    fun locationsFill(ctx: Context, zone: String, rack: String, level: String,
                      code: String = "", sku: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/locations-fill?zone=${locationsFillEncode(zone.trim())}&rack=${locationsFillEncode(rack.trim())}" +
                 "&level=${locationsFillEncode(level.trim())}&code=${locationsFillEncode(code.trim())}&sku=${locationsFillEncode(sku.trim())}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // retur pe raft; photo se trimite doar cu boxDamaged, station și cid doar dacă nu sunt goale
    private fun shelfReturnEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Order is always sent, even when empty. Photo is included only when boxDamaged is true, so a
     * photo passed without that flag is dropped.
     */
    fun shelfReturn(ctx: Context, shelfCode: String, sku: String, qty: Int, order: String = "",
                    boxDamaged: Boolean = false, photo: String = "", station: String = "",
                    implicit: Boolean = false, cid: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/shelf-return?shelf_code=${shelfReturnEncode(shelfCode)}&sku=${shelfReturnEncode(sku)}&qty=$qty&order=${shelfReturnEncode(order)}" +
                 (if (boxDamaged) "&box_damaged=1&photo=${shelfReturnEncode(photo)}" else "") +
                 (if (station.isNotBlank()) "&station=${shelfReturnEncode(station)}" else "") +
                 (if (implicit) "&implicit=1" else "") +
                 (if (cid.isNotBlank()) "&cid=${shelfReturnEncode(cid)}" else ""))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // anulează returul după cid
    fun shelfReturnUndo(ctx: Context, cid: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/shelf-return-undo?cid=${java.net.URLEncoder.encode(cid, "UTF-8")}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // în cale merge AWB-ul sau, dacă e gol, comanda; fiecare flag se trimite doar dacă e activ,
    // qty doar dacă e > 0
    private fun pickRestEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * The path segment is the trimmed AWB, or the order as passed (untrimmed) when the AWB is
     * blank. Each flag is added as "=1" only when true, and qty is sent only when it is above
     * zero.
     */
    fun pickRest(ctx: Context, awb: String, order: String, sku: String, shelfCode: String = "",
                 faraRaft: Boolean = false, lipsa: Boolean = false, sari: Boolean = false,
                 automat: Boolean = false, qty: Int = 0): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/scan/${pickRestEncode(awb.trim().ifBlank { order })}/pick-rest?order=${pickRestEncode(order)}&sku=${pickRestEncode(sku)}" +
                 (if (shelfCode.isNotBlank()) "&shelf_code=${pickRestEncode(shelfCode)}" else "") +
                 (if (faraRaft) "&fara_raft=1" else "") +
                 (if (lipsa) "&lipsa=1" else "") +
                 (if (sari) "&sari=1" else "") +
                 (if (automat) "&automat=1" else "") +
                 (if (qty > 0) "&qty=$qty" else ""))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // comenzi pick-rest încă deschise
    fun pickRestDeschise(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/pick-rest-deschise")
            .header("Authorization", auth(ctx)).get().build())

    // atașează cids[] comenzii date
    fun shelfReturnLink(ctx: Context, order: String, cids: List<String>): JSONObject {
        // This is the only call here that sends its data as a JSON body instead of in the query.
        // The cids are sent in list order, duplicates included, and an empty list gives "cids":[].
        val body = org.json.JSONObject().put("order", order).put("cids", org.json.JSONArray(cids))
        return call(ctx, Request.Builder()
            .url(base(ctx) + "/api/shelf-return-link")
            .header("Authorization", auth(ctx))
            .post(body.toString().toRequestBody(JSON)).build())
    }

    // --- restock retur ------------------------------------------------------------------

    //   plan=true  → GET
    //   plan=false → POST
    private fun returTotEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * The same URL is used for both modes: plan=true sends a GET, and plan=false sends a POST with
     * an empty body. Station and cid are always in the query, even when blank. Lot is added only
     * when not blank, and colete_aici only when above zero.
     */
    fun returTot(ctx: Context, code: String, station: String, cid: String, plan: Boolean = false,
                 lot: String = "", coleteAici: Int = 0): JSONObject {
        val u = base(ctx) + "/api/scan/${returTotEncode(code.trim())}/retur-tot" +
                "?station=${returTotEncode(station)}&cid=${returTotEncode(cid)}" +
                (if (lot.isNotBlank()) "&lot=${returTotEncode(lot)}" else "") +
                (if (coleteAici > 0) "&colete_aici=$coleteAici" else "")
        val b = Request.Builder().url(u).header("Authorization", auth(ctx))
        return call(ctx, if (plan) b.get().build() else b.post("".toRequestBody(JSON)).build())
    }

    // AWB extern scanat la retur
    fun awbExtern(ctx: Context, awb: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/retur/awb-extern?awb=${java.net.URLEncoder.encode(awb.trim(), "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    // articol returnat scos, cu motiv; photo se trimite doar cu boxDamaged
    private fun returnDisposeEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Photo is sent only together with box_damaged=1. Order is always present in the query.
     */
    fun returnDispose(ctx: Context, sku: String, qty: Int, reason: String,
                      order: String = "", boxDamaged: Boolean = false, photo: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/return-dispose?sku=${returnDisposeEncode(sku)}&qty=$qty&reason=${returnDisposeEncode(reason)}&order=${returnDisposeEncode(order)}" +
                 (if (boxDamaged) "&box_damaged=1&photo=${returnDisposeEncode(photo)}" else ""))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // cutie deteriorată luată de pe raft
    private fun boxDamagedTakenEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * When qty is not given, a single box is reported.
     */
    fun boxDamagedTaken(ctx: Context, shelfCode: String, sku: String, qty: Int = 1): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/box-damaged-taken?shelf_code=${boxDamagedTakenEncode(shelfCode)}&sku=${boxDamagedTakenEncode(sku)}&qty=$qty")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // --- Consumabile --------------------------------------------------------------------

    fun consumables(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/consumables")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * URLEncoder does form encoding and turns a space into "+", which a path segment would read as
     * a literal plus, so spaces are rewritten to "%20" here. For example, "cutie mare" becomes
     * "cutie%20mare". The code is trimmed first.
     */
    fun consumableGet(ctx: Context, code: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables/${java.net.URLEncoder.encode(code.trim(), "UTF-8").replace("+", "%20")}")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * Like the other helpers here, this does form encoding, so a space becomes "+" inside query
     * values.
     */
    private fun consumableUpsertEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Code and name are not trimmed. min_qty, barcode and unit are always sent, with the defaults
     * 0, "" and "buc".
     */
    fun consumableUpsert(ctx: Context, code: String, name: String,
                         minQty: Int = 0, barcode: String = "", unit: String = "buc"): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables?code=${consumableUpsertEncode(code)}&name=${consumableUpsertEncode(name)}" +
                 "&min_qty=$minQty&barcode=${consumableUpsertEncode(barcode)}&unit=${consumableUpsertEncode(unit)}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    private fun consumableAssignEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * qty_per uses Double.toString, so 0.5 is sent as "0.5", 2.0 as "2.0", and 0.0001 as "1.0E-4".
     */
    fun consumableAssign(ctx: Context, sku: String, consCode: String, qtyPer: Double): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables/assign?sku=${consumableAssignEncode(sku)}" +
                 "&cons_code=${consumableAssignEncode(consCode)}&qty_per=$qtyPer")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // barcode override per SKU
    private fun barcodeOverrideEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

}
