package ro.norleza.awbscanner

import android.content.Context
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// HTTP endpoint wrappers for shelves, products, stores, picking, lots, orders, scan settings
// and sounds. Each wrapper builds an authorised request and hands it to the shared call helper.
object Api {

    /**
     * Shared media type for every JSON body, including the empty bodies of the query-driven POSTs.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * `code` is the HTTP-style status; `body` holds the parsed error payload when one is
     * available.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    /** Refuză codurile 2D care conțin JSON (obiect sau listă) în loc de AWB sau produs. */
    private fun codDeTrimis(code: String): String {
        // Trimmed first, so a payload with leading whitespace before "{" or "[" is still refused.
        // The returned code is the trimmed value.
        val s = code.trim()
        if (s.startsWith("{") || s.startsWith("[")) {
            // Thrown locally before any request is built, with 400 as the code, so callers handle
            // it like a server rejection.
            throw ApiException(400, "Cod: QR cu date, nu AWB sau produs \u00b7 nu se trimite")
        }
        return s
    }

    /** Renunță la cod 2D plin cu JSON (ambiguu). */
    fun shelfResolve(ctx: Context, code: String): JSONObject {
        // Only this endpoint runs the JSON guard; the other shelf and product calls send the
        // trimmed code as it is.
        val url = "${base(ctx)}/api/shelf-resolve?code=${URLEncoder.encode(codDeTrimis(code), "UTF-8")}"
        return call(ctx, Request.Builder().url(url).header("Authorization", auth(ctx)).get().build())
    }

    /** Definește/actualizează o podea de locație pentru un cod + nume. */
    fun shelfDefine(ctx: Context, code: String, name: String): JSONObject {
        // POST needs a body, so an empty JSON body is sent; code and name travel in the query
        // string.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        val url = "${base(ctx)}/api/shelf-define?code=${enc(code.trim())}&name=${enc(name.trim())}"
        return call(
            ctx,
            Request.Builder().url(url).header("Authorization", auth(ctx))
                .post("".toRequestBody(JSON)).build(),
        )
    }

    fun shelfList(ctx: Context, withItems: Boolean = false): JSONObject {
        // With false, the query string is left out entirely rather than sent as `with_items=0`.
        val ext = if (withItems) "?with_items=1" else ""
        return call(ctx, Request.Builder().url("${base(ctx)}/api/shelf-list$ext").header("Authorization", auth(ctx)).get().build())
    }

    fun productSplit(ctx: Context, sku: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/split").header("Authorization", auth(ctx)).get().build())

    fun setSplit(ctx: Context, sku: String, stores: org.json.JSONArray): JSONObject {
        val body = JSONObject().put("stores", stores)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/split")
            .header("Authorization", auth(ctx)).post(body.toString().toRequestBody(JSON)).build())
    }

    fun stores(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-stores").header("Authorization", auth(ctx)).get().build())

    /** Produsele unui magazin, paginate + căutare. */
    fun storeProducts(ctx: Context, store: String, q: String = "", limit: Int = 100, offset: Int = 0): JSONObject {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        // A blank search still sends `q=`. Example: `limit=100`, `offset=200` asks for the third
        // page.
        val url = "${base(ctx)}/api/store-products?store=${enc(store.trim())}&q=${enc(q.trim())}&limit=$limit&offset=$offset"
        return call(ctx, Request.Builder().url(url).header("Authorization", auth(ctx)).get().build())
    }

    /** Șterge un cod de raft. */
    fun shelfCodeDelete(ctx: Context, code: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/shelf-code?code=${URLEncoder.encode(code.trim(), "UTF-8")}")
            .header("Authorization", auth(ctx)).delete().build())

    /**
     * Pune un SKU pe o podea (raft).
     * intreabaSursa=true adaugă `intreaba_sursa=1` și parametrul de sursă aceeași;
     * sursa se trimite doar dacă nu e goală.
     */
    fun shelfPut(
        ctx: Context, code: String, sku: String, qty: Int, motiv: String = "",
        sursa: String? = null, intreabaSursa: Boolean = false,
    ): JSONObject {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        // Blank reasons are left out of the URL. A non-blank reason is encoded without trimming.
        val mot = if (motiv.isBlank()) "" else "&motiv=${enc(motiv)}"
        // The `intreaba_sursa` flag and the `SursaMarfa` parameter go together, and only when
        // `intreabaSursa` is set.
        val intreabaUrl = if (intreabaSursa) "&intreaba_sursa=1${SursaMarfa.parametruAceeasi()}" else ""
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/shelf-put?code=${enc(code.trim())}&sku=${enc(sku.trim())}&qty=$qty$mot$intreabaUrl" +
                (if (!sursa.isNullOrBlank()) "&sursa=${enc(sursa)}" else ""))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    fun shelf(ctx: Context, label: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/shelf?label=${URLEncoder.encode(label.trim(), "UTF-8")}").header("Authorization", auth(ctx)).get().build())

    fun productIssue(ctx: Context, sku: String, kind: String, note: String, order: String = "", imageB64: String? = null): JSONObject {
        // Order defaults to an empty string and is always sent; the image key is added only when
        // non-blank.
        val body = JSONObject().put("kind", kind).put("note", note).put("order", order)
            .apply { if (!imageB64.isNullOrBlank()) put("image_b64", imageB64) }
        return call(ctx, Request.Builder().url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/issue")
            .header("Authorization", auth(ctx)).post(body.toString().toRequestBody(JSON)).build())
    }

    fun uploadPhoto(ctx: Context, order: String, sku: String, b64: String): JSONObject {
        val body = JSONObject().put("order", order).put("sku", sku).put("image_b64", b64).toString()
        return call(ctx, Request.Builder().url("${base(ctx)}/api/scan-photo").header("Authorization", auth(ctx)).post(body.toRequestBody(JSON)).build())
    }

    fun scanSettings(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-settings").header("Authorization", auth(ctx)).get().build())

    /**
     * Setările ținute în cache în memorie, cu vârstă maximă (implicit 5 min);
     * `setScanSetting` invalidează cache-ul la orice schimbare locală.
     */
    private const val SETARI_TTL_MS = 5 * 60_000L
    @Volatile private var setariCache: JSONObject? = null
    @Volatile private var setariLa: Long = 0

    fun scanSettingsCached(ctx: Context, maxVarstaMs: Long = SETARI_TTL_MS): JSONObject {
        val cache = setariCache
        // A cache hit returns the stored object without calling `Statia.dinSetari`; only a fresh
        // fetch updates the station's copy. A `maxVarstaMs` of 0 always refetches.
        if (cache != null && System.currentTimeMillis() - setariLa < maxVarstaMs) return cache
        // If the fetch throws, the old cache and timestamp stay as they were.
        val fresh = scanSettings(ctx)
        setariCache = fresh
        setariLa = System.currentTimeMillis()
        // Statia își actualizează copia locală a setărilor.
        Statia.dinSetari(ctx, fresh)
        return fresh
    }

    fun setScanSetting(ctx: Context, key: String, value: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-settings?key=${URLEncoder.encode(key, "UTF-8")}&value=$value")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
            .also { setariLa = 0 }

    fun catalog(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-catalog").header("Authorization", auth(ctx)).get().build())

    /**
     * Defaults to a three-day window.
     */
    fun orders(ctx: Context, days: Int = 3): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-orders?days=$days").header("Authorization", auth(ctx)).get().build())

    /** action: starea de marcat; batch, auto, garda, intreaba, dinNou și statie se trimit ca parametri în URL; opId merge în antetul `X-Op-Id`. */
    fun pick(
        ctx: Context, code: String, action: String = "picked", batch: String = "", auto: Boolean = false,
        garda: Boolean = false, intreaba: Boolean = false,
        statie: String? = null, opId: String? = null,
        dinNou: Boolean = false,
    ): JSONObject =
        call(ctx, cuOp(Request.Builder()
            .url("${base(ctx)}/api/scan/${URLEncoder.encode(code.trim(), "UTF-8")}/pick?action=$action${if (batch.isBlank()) "" else "&batch=${URLEncoder.encode(batch, "UTF-8")}"}${if (auto) "&auto=1" else ""}${if (garda) "&garda=1" else ""}${if (intreaba) "&intreaba=1" else ""}${if (dinNou) "&din_nou=1" else ""}${if (!statie.isNullOrBlank()) "&statie=${URLEncoder.encode(statie, "UTF-8")}" else ""}")
            .header("Authorization", auth(ctx)), opId)
            .post("".toRequestBody(JSON)).build())

    /**
     * The operation id travels as a header, not a query parameter. A null or blank id sends no
     * `X-Op-Id` at all.
     */
    private fun cuOp(b: Request.Builder, opId: String?) =
        if (opId.isNullOrBlank()) b else b.header("X-Op-Id", opId)

    /** Marchează mai multe coduri într-o singură cerere. */
    fun pickBatch(ctx: Context, codes: List<String>, action: String = "picked", batch: String = "",
                  intreaba: Boolean = false, statie: String? = null): JSONObject {
        val arr = org.json.JSONArray()
        // Each code is trimmed but not filtered, so an empty list sends an empty "codes" array.
        codes.forEach { arr.put(it.trim()) }
        val body = JSONObject().put("codes", arr).put("action", action).put("batch", batch)
        // Mirrors the `intreaba=1` flag of `pick`, but in the JSON body instead of the URL.
        if (intreaba) body.put("intreaba", true)   // vezi `Api.pick`
        if (!statie.isNullOrBlank()) body.put("statie", statie)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/scan-pick-batch").header("Authorization", auth(ctx))
            .post(body.toString().toRequestBody(JSON)).build(), true)
    }

    /** Revendică un lot; force și primele se trimit doar dacă sunt setate. */
    fun lotClaim(ctx: Context, cod: String, force: Boolean = false, primele: Int = 0): JSONObject =
        call(ctx, Request.Builder()
            .url(
                "${base(ctx)}/api/lot/${URLEncoder.encode(cod.trim(), "UTF-8")}/claim" + listOfNotNull(if (force) "force=1" else null, if (primele > 0) "primele=$primele" else null).let { ps -> if (ps.isEmpty()) "" else "?" + ps.joinToString("&") }
            )
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build(), true)

    /** Fișele comenzilor din lot, paginate (de_la/cate). */
    fun lotFise(ctx: Context, cod: String, deLa: Int, cate: Int = 25): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/lot/${URLEncoder.encode(cod.trim(), "UTF-8")}/fise?de_la=$deLa&cate=$cate")
            .header("Authorization", auth(ctx)).get().build(), true)

    /** Situația de azi a unei stații. */
    fun statieAzi(ctx: Context, statie: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/statie/azi?statie=${URLEncoder.encode(statie, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    /** Situația de azi a tuturor stațiilor. */
    fun statiiAzi(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/statii/azi")
            .header("Authorization", auth(ctx)).get().build())

    /** Catalogul sunetelor. */
    fun sunete(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sounds").header("Authorization", auth(ctx)).get().build())

}
