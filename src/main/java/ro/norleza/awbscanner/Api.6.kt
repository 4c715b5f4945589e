package ro.norleza.awbscanner

import android.content.Context
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request carries the Authorization value from auth(ctx) and is built on the base(ctx)
 * prefix. Most responses come back through call, and listUsers uses callArray instead.
 */
object Api {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun stagingDrop(ctx: Context, sku: String, qty: Int, reason: String): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val req = Request.Builder()
            .url("${base(ctx)}/api/staging-drop?sku=${e(sku)}&qty=$qty&reason=${e(reason)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun stagingPutaway(ctx: Context, sku: String, qty: Int, shelfCode: String): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val req = Request.Builder()
            .url("${base(ctx)}/api/staging-putaway?sku=${e(sku)}&qty=$qty&shelf_code=${e(shelfCode)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun waveCreate(ctx: Context, codes: List<String>, name: String = ""): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        // The codes are joined into one comma-separated value and encoded as a whole, so each
        // comma goes out as %2C inside a single codes parameter.
        val c = codes.joinToString(",")
        // A blank name is left out of the query entirely.
        val n = if (name.isBlank()) "" else "&name=${e(name)}"
        val req = Request.Builder().url("${base(ctx)}/api/wave-create?codes=${e(c)}$n")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun waveList(ctx: Context): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/wave-list")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    fun waveGet(ctx: Context, id: Int): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/wave/$id")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    fun waveEmailSheet(ctx: Context, id: Int): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/wave/$id/email-sheet")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun baxSet(ctx: Context, barcode: String, sku: String, qty: Int): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val url = "${base(ctx)}/api/bax?barcode=${e(barcode)}&sku=${e(sku)}&qty=$qty"
        val req = Request.Builder().url(url).header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun wavePick(ctx: Context, id: Int, sku: String, qty: Int = 1): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val req = Request.Builder().url("${base(ctx)}/api/wave/$id/pick?sku=${e(sku)}&qty=$qty")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun waveClose(ctx: Context, id: Int): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/wave/$id/close")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun pickItem(ctx: Context, code: String, sku: String, qty: Int, order: String = "",
                 opId: String? = null): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val o = if (order.isBlank()) "" else "&order=${e(order)}"
        val req = cuOp(Request.Builder()
            .url("${base(ctx)}/api/scan/${URLEncoder.encode(code.trim(), "UTF-8")}/pick-item?sku=${e(sku)}&qty=$qty$o")
            .header("Authorization", auth(ctx)), opId).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** URL imagine produs: relativ (/...) -> absolut cu host-ul curent. */
    fun imgUrl(ctx: Context, u: String?): String? {
        val s = u?.trim() ?: ""
        // Text that is blank or exactly "null" counts as no image.
        if (s.isBlank() || s == "null") return null
        // A path starting with "/" gets the stored base URL prepended. If no base URL is stored,
        // the prefix is empty and the relative path is returned unchanged.
        return if (s.startsWith("/")) (Prefs.baseUrl(ctx) ?: "") + s else s
    }

    fun locations(ctx: Context, q: String = ""): JSONObject {
        // A blank search sends no query string at all.
        val qs = if (q.isBlank()) "" else "?q=${java.net.URLEncoder.encode(q, "UTF-8")}"
        val req = Request.Builder().url("${base(ctx)}/api/locations$qs")
            .header("Authorization", auth(ctx)).get().build(); return call(ctx, req)
    }

    fun location(ctx: Context, sku: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/locations/${URLEncoder.encode(sku.trim(), "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build(); return call(ctx, req)
    }

    fun setLocation(ctx: Context, sku: String, zone: String, rack: String, level: String, note: String = ""): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        // Every field is trimmed and always sent, so an empty note is sent as note= rather than
        // left out.
        val url = "${base(ctx)}/api/locations/${e(sku.trim())}?zone=${e(zone.trim())}&rack=${e(rack.trim())}&level=${e(level.trim())}&note=${e(note.trim())}"
        val req = Request.Builder().url(url).header("Authorization", auth(ctx))
            .put("".toRequestBody(JSON)).build(); return call(ctx, req)
    }

    fun deleteLocation(ctx: Context, sku: String, id: Int = 0): JSONObject {
        // The id is added only when it is positive. With the default of 0, only the sku is in the
        // path.
        val s = if (id > 0) "?id=$id" else ""
        val req = Request.Builder().url("${base(ctx)}/api/locations/${URLEncoder.encode(sku.trim(), "UTF-8")}$s")
            .header("Authorization", auth(ctx)).delete().build(); return call(ctx, req)
    }

    // ---- LOT / AMANA -----------------------------------------
    fun amana(ctx: Context, lot: String, awb: String, comanda: String, statie: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/lot/${URLEncoder.encode(lot.ifBlank { "B0" }.trim(), "UTF-8")}/amana")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("awb", awb).put("comanda", comanda).put("statie", statie)
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun stareComenzi(ctx: Context, lot: String, perechi: List<Pair<String, String>>, etag: String?): JSONObject {
        val arr = JSONArray()
        for ((c, a) in perechi) arr.put(JSONObject().put("comanda", c).put("awb", a))
        val body = JSONObject().put("perechi", arr)
        // The lot is sent only when it carries the "LOT-" prefix. Any other value is left out of
        // the body.
        if (lot.startsWith("LOT-")) body.put("lot", lot)
        // A null or blank etag is omitted rather than sent as an empty string.
        if (!etag.isNullOrBlank()) body.put("etag", etag)
        val req = Request.Builder().url("${base(ctx)}/api/stare-comenzi")
            .header("Authorization", auth(ctx)).post(body.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun inchideLot(ctx: Context, lot: String, dry: Boolean, motiv: String = ""): JSONObject {
        val q = if (dry) "?dry=1" else ""
        val req = Request.Builder()
            .url("${base(ctx)}/api/lot/${URLEncoder.encode(lot.trim(), "UTF-8")}/inchide$q")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("motiv", motiv).toString().toRequestBody(JSON)).build()
        // The third argument is true only for a real close and false for a dry run (dry=1), which
        // only previews the close.
        return call(ctx, req, !dry)
    }

    // ---- Livrare loturi pe statie ----------------------------
    fun loturiAsteptare(ctx: Context, statie: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/loturi-asteptare?statie=${URLEncoder.encode(statie, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    fun preiaAsteptare(ctx: Context, statie: String): JSONObject {
        // URLEncoder encodes a space as "+", which in a path segment stays a literal plus, so it
        // is swapped for %20 to keep spaces in the station name. The query-string encoders
        // elsewhere can keep "+".
        val req = Request.Builder()
            .url("${base(ctx)}/api/lot-asteptare/${URLEncoder.encode(statie, "UTF-8").replace("+", "%20")}/claim")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    // ---- Scanul meu --------------------------------------------
    fun mine(ctx: Context, limit: Int = 60): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/scan-mine?limit=$limit")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    // ---- Preferinte staff ---------------------------------------------
    fun prefGet(ctx: Context): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/scan-pref")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }
    fun prefSet(ctx: Context, corp: JSONObject): JSONObject = postJson(ctx, "/api/scan-pref", corp)

    // ---- Echipa (admin) -----------------------------------------------
    fun admin(ctx: Context): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/scan-admin")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    fun listUsers(ctx: Context): JSONArray {
        val req = Request.Builder().url("${base(ctx)}/api/auth/users")
            .header("Authorization", auth(ctx)).get().build()
        return callArray(ctx, req)
    }
    fun createUser(ctx: Context, username: String, password: String, role: String, name: String,
                   title: String = "", scanner: List<String> = emptyList()) {
        val perms = JSONObject()
        // The permissions object is always sent. It is empty when no scanner permissions are
        // given.
        if (scanner.isNotEmpty()) perms.put("scanner", JSONArray(scanner))
        val body = JSONObject().put("username", username).put("password", password).put("role", role)
            .put("name", name).put("title", title).put("permissions", perms).toString()
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users")
            .header("Authorization", auth(ctx)).post(body.toRequestBody(JSON)).build())
    }
    fun updateUser(ctx: Context, id: Int, name: String? = null, title: String? = null,
                   role: String? = null, password: String? = null, scanner: List<String>? = null,
                   stations: List<String>? = null) {
        // Only non-null arguments become keys in the body, so a call with every argument null
        // sends an empty object.
        val b = JSONObject()
        stations?.let { b.put("stations", JSONArray(it)) }   // null = nespecificata
        name?.let { b.put("name", it) }
        title?.let { b.put("title", it) }
        role?.let { b.put("role", it) }
        // A null or blank password is never sent, so this call cannot set an empty password.
        if (!password.isNullOrBlank()) b.put("password", password)
        // The permissions object sent here holds only the scanner key. An empty list still sends
        // an empty scanner array.
        scanner?.let { b.put("permissions", JSONObject().put("scanner", JSONArray(it))) }
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users/$id")
            .header("Authorization", auth(ctx))
            .put(b.toString().toRequestBody(JSON)).build())
    }
    fun deleteUser(ctx: Context, id: Int) {
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users/$id")
            .header("Authorization", auth(ctx)).delete().build())
    }

}
