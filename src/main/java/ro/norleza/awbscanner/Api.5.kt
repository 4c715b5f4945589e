package ro.norleza.awbscanner

import android.content.Context
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// This file is an excerpt of the Api class. It holds the request builders for shelf, pick,
// consumable, staging, demand and container endpoints, plus their private URL-encoding helpers.
// Members used here but declared in other parts of the class:
//   private fun base(ctx: Context): String
//   private fun auth(ctx: Context): String
//   private fun call(ctx: Context, request: Request, retry: Boolean = false, silent: Boolean = false): JSONObject
//   private fun cuOp(b: Request.Builder, opId: String?): Request.Builder
//   private fun encodeBarcodeOverride(s: String): String
//   fun stagingDrop(ctx: Context, sku: String, qty: Int = 0, reason: String = "deja_pe_raft"): JSONObject
class Api {

    companion object {
        /**
         * Shared media type for every POST here. Most of them send an empty body and carry all
         * their values in the query string.
         */
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    // inlocuieste barcode-ul vechi al unui produs cu cel nou
    fun barcodeOverride(ctx: Context, sku: String, barcode: String): JSONObject {
        // OkHttp's post() needs a body, so an empty JSON body is sent. sku and barcode travel only
        // in the query.
        val req = Request.Builder()
            .url("${base(ctx)}/api/barcode-override?sku=${encodeBarcodeOverride(sku)}" +
                 "&barcode=${encodeBarcodeOverride(barcode)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        // Every request in this part uses call's default retry and silent flags.
        return call(ctx, req)
    }

    /**
     * URLEncoder does form encoding, so a space becomes '+'. That suits query values; path
     * segments need '+' swapped for %20 where they are built.
     */
    private fun encodeConsumableConsume(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")
    private fun encodeConsumableDelete(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    // dezactiveaza un consumabil
    fun consumableDelete(ctx: Context, code: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/consumables?code=${encodeConsumableDelete(code)}&deactivate=1")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // muta cantitatea unui produs de pe raftul sursa (from_code)
    // pe raftul tinta (to_code)
    fun shelfTransfer(ctx: Context, fromCode: String, toCode: String, sku: String, qty: Int, corectie: Boolean = false): JSONObject {
        // corectie=1 is appended only when corectie is true. false sends no parameter at all, not
        // corectie=0.
        val encode = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
        val req = Request.Builder()
            .url("${base(ctx)}/api/shelf-transfer?from_code=${encode(fromCode)}&to_code=${encode(toCode)}" +
                    "&sku=${encode(sku)}&qty=$qty" + (if (corectie) "&corectie=1" else ""))
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // statiile magazinului
    fun stations(ctx: Context): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/stations")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // modifica stocul unui produs intr-o statie; mode implicit "add"
    private fun encodeStationStock(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    /**
     * mode is encoded like the other values. The default gives &mode=add.
     */
    fun stationStock(ctx: Context, station: String, sku: String, qty: Int, mode: String = "add"): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/station-stock?station=${encodeStationStock(station)}" +
                 "&sku=${encodeStationStock(sku)}&qty=$qty&mode=${encodeStationStock(mode)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // pun produsul pe raft
    private fun encodeShelfAdd(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun shelfAdd(ctx: Context, shelfCode: String, sku: String, qty: Int,
                 sursa: String? = null, intreabaSursa: Boolean = false): JSONObject {
        // intreaba_sursa=1 and the SursaMarfa parameter are added only when intreabaSursa is true;
        // otherwise q is empty.
        val q = if (intreabaSursa) "&intreaba_sursa=1" +
                SursaMarfa.parametruAceeasi() else ""
        // sursa se trimite doar daca e completata
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/shelf-add?code=${encodeShelfAdd(shelfCode)}&sku=${encodeShelfAdd(sku)}&qty=$qty$q" +
                "${if (sursa.isNullOrBlank()) "" else "&sursa=${encodeShelfAdd(sursa)}"}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    // trimite o fisa de lipsa marfa
    fun lipsaMarfa(ctx: Context, corp: JSONObject): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/lipsa-marfa")
            .header("Authorization", auth(ctx))
            .post(corp.toString().toRequestBody(JSON)).build())

    // fisele de lipsa din ultimele `zile` zile; deschise = doar cele deschise
    fun lipsaList(ctx: Context, zile: Int = 7, deschise: Boolean = false): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/lipsa-marfa?zile=$zile${if (deschise) "&deschise=1" else ""}")
            .header("Authorization", auth(ctx)).get().build())

    // URL-ul etichetei unui consumabil
    fun consumableLabelUrl(ctx: Context, code: String): String {
        // code is trimmed before encoding. This only builds a URL string and sends nothing, so no
        // Authorization header is attached.
        val encode = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
        return "${base(ctx)}/api/shelf-label-cons?code=${encode(code.trim())}"
    }

    fun consumableConsume(ctx: Context, code: String, qty: Int,
                          reason: String, order: String = ""): JSONObject {
        // code sits in the path, so '+' from URLEncoder becomes %20 there. In the query '+' stays,
        // since form decoding reads it as a space. order is always sent, as "&order=" when empty.
        val req = Request.Builder()
            .url("${base(ctx)}/api/consumables/${encodeConsumableConsume(code).replace("+", "%20")}/consume" +
                 "?qty=$qty&reason=${encodeConsumableConsume(reason)}&order=${encodeConsumableConsume(order)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    private fun encodePickFromShelf(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    // scoate produsul de pe raft pentru codul scanat.
    // opId se ataseaza cererii prin cuOp.
    fun pickFromShelf(ctx: Context, code: String, sku: String,
                      shelfCode: String, qty: Int = 1,
                      opId: String? = null): JSONObject {
        // code is trimmed and encoded into a path segment. sku and shelf_code go in the query
        // string.
        val b = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}" +
                 "/pick-from-shelf?sku=${encodePickFromShelf(sku)}" +
                 "&shelf_code=${encodePickFromShelf(shelfCode)}&qty=$qty")
            .header("Authorization", auth(ctx))
        // cuOp receives the builder before post() and build(), so whatever it adds for opId is
        // part of this request.
        return call(ctx, cuOp(b, opId).post("".toRequestBody(JSON)).build())
    }

    // seteaza raftul implicit al unui produs
    private fun encodeProductDefaultShelf(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun productDefaultShelf(ctx: Context, sku: String, shelfCode: String,
                            station: String = ""): JSONObject {
        // A blank station, empty or whitespace only, drops the parameter instead of sending
        // "station=".
        val extra = if (station.isBlank()) ""
                    else "&station=${encodeProductDefaultShelf(station)}"
        val req = Request.Builder()
            .url("${base(ctx)}/api/product-default-shelf?sku=${encodeProductDefaultShelf(sku)}" +
                 "&shelf_code=${encodeProductDefaultShelf(shelfCode)}$extra")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // ─── STRICAT / AVARIE ───────────────────────────────────────────────────
    // raporteaza bucati avariate de pe un raft; order = referinta comenzii, optionala
    private fun encodeShelfDamage(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun shelfDamage(ctx: Context, shelfCode: String, sku: String,
                    qty: Int, order: String = ""): JSONObject {
        // order is optional. A blank value leaves &order out entirely.
        val qParam = if (order.isBlank()) "" else "&order=${encodeShelfDamage(order)}"
        val req = Request.Builder()
            .url("${base(ctx)}/api/shelf-damage?shelf_code=${encodeShelfDamage(shelfCode)}" +
                 "&sku=${encodeShelfDamage(sku)}&qty=$qty$qParam")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // cererea din ultimele `days` zile, filtrata optional pe categorie si statie
    private fun encodeDemandToday(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun demandToday(ctx: Context, days: Int = 3, top: Int = 100,
                    category: String = "", station: String = ""): JSONObject {
        // Blank filters are left out, while days and top are always sent. The defaults give
        // ?days=3&top=100.
        val cat = if (category.isBlank()) "" else "&category=${encodeDemandToday(category)}"
        val stn = if (station.isBlank()) "" else "&station=${encodeDemandToday(station)}"
        val req = Request.Builder()
            .url("${base(ctx)}/api/demand-today?days=$days&top=$top$cat$stn")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // inregistreaza un credit de picking
    private fun encodePickCredit(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun pickCredit(ctx: Context, sku: String, qty: Int, shelfCode: String = "", station: String = ""): JSONObject {
        // code and station are added only when non-blank. For example, pickCredit(ctx, "A1", 2)
        // gives ?sku=A1&qty=2.
        val codeQ = if (shelfCode.isBlank()) "" else "&code=${encodePickCredit(shelfCode)}"
        val stnQ  = if (station.isBlank()) "" else "&station=${encodePickCredit(station)}"
        val req = Request.Builder()
            .url("${base(ctx)}/api/pick-credit?sku=${encodePickCredit(sku)}&qty=$qty$codeQ$stnQ")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // lista crediturilor de picking
    fun pickCredits(ctx: Context): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/pick-credits")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // inchide un credit; returnToShelf se trimite ca return_to_shelf
    fun pickCreditClose(ctx: Context, id: Int, returnToShelf: Boolean = true): JSONObject {
        // A Boolean interpolates as true/false, so the default yields return_to_shelf=true, not 1.
        val req = Request.Builder()
            .url("${base(ctx)}/api/pick-credit/$id/close?return_to_shelf=$returnToShelf")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // ─── containere asteptate ───────────────────────────────────────────────
    fun containersList(ctx: Context): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/container-expected")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // referinta merge in cale, deci spatiile devin %20, nu '+'
    fun containerExpected(ctx: Context, ref: String): JSONObject {
        // ref is trimmed first, so leading or trailing spaces never reach the path.
        val req = Request.Builder()
            .url("${base(ctx)}/api/container-expected/" +
                 java.net.URLEncoder.encode(ref.trim(), "UTF-8").replace("+", "%20"))
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // inlocuieste continutul asteptat al unui container cu `text`
    fun containerExpectedSet(ctx: Context, ref: String, text: String): JSONObject {
        // Only ref is trimmed; text is sent verbatim. replace is always true for this request.
        val corp = JSONObject().put("ref", ref.trim()).put("text", text).put("replace", true)
        val req = Request.Builder()
            .url("${base(ctx)}/api/container-expected")
            .header("Authorization", auth(ctx))
            .post(corp.toString().toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    // situatia zilei in depozit
    fun warehouseToday(ctx: Context): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/warehouse-today")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // sumarul avariilor din ultimele `days` zile
    fun disposalsSummary(ctx: Context, days: Int = 30): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/disposals-summary?days=$days")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // discrepantele de stoc (primele `top`)
    fun stockDiscrepancy(ctx: Context, top: Int = 100): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/stock-discrepancy?top=$top")
            .header("Authorization", auth(ctx))
            .get()
            .build()
        return call(ctx, req)
    }

    // ─── STAGING ────────────────────────────────────────────────────────────
    private fun encodeStagingIn(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun stagingIn(ctx: Context, sku: String, qty: Int, ref: String = ""): JSONObject {
        val baseUrl = base(ctx)
        // ref is omitted when blank. qty is concatenated as decimal text, e.g. qty 5 gives &qty=5
        // and -1 gives &qty=-1.
        val url = baseUrl + "/api/staging-in" +
            "?sku=" + encodeStagingIn(sku) +
            "&qty=" + qty +
            (if (ref.isBlank()) "" else "&ref=" + encodeStagingIn(ref))
        val req = Request.Builder().url(url).header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun stagingList(ctx: Context): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/staging")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    private fun encodeStagingDrop(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

}
