package ro.norleza.awbscanner

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Wrapper OkHttp peste backend-ul tău. Toate metodele sunt blocante — rulează-le pe un Thread. */
object Api {
    /**
     * One shared client is used for every call. A read stalled for over 30 s fails as an
     * IOException.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * All stored settings live in the private "awb_prefs" file, shared with other callers of
     * preferences().
     */
    fun preferences(ctx: Context) = ctx.getSharedPreferences("awb_prefs", Context.MODE_PRIVATE)
    /**
     * Surrounding whitespace and trailing slashes are removed so paths can start with "/". For
     * example, " host/ " becomes "host". A null stored value falls back to the default.
     */
    private fun base(ctx: Context): String =
        preferences(ctx).getString("base_url", Config.DEFAULT_BASE_URL)?.trim()?.trimEnd('/')
            ?: Config.DEFAULT_BASE_URL

    fun awbClicks(ctx: Context, awb: String): JSONObject =
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/awb-clicks?awb=${enc(awb)}")
                .header("X-App-Key", Config.APP_KEY).get().build(),
        )
    /**
     * Codes in use: -1 offline or network error, 0 empty byte body, 200 for ok:false with detail,
     * otherwise the HTTP status. body is set only when the reply parsed as JSON.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * The token is fetched again on every request, so a refreshed token is picked up without
     * rebuilding anything.
     */
    private fun auth(ctx: Context): String = "Bearer ${BackendAuth.token(ctx)}"
    /**
     * This is form encoding, so a space becomes "+" rather than "%20". For example, "a b" becomes
     * "a+b".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun call(
        ctx: Context,
        request: Request,
        /** true = cererea poate fi reîncercată (Net.retry2) după o cădere de rețea. */
        idempotent: Boolean = false,
    ): JSONObject {
        // The offline check runs before any request is built or sent. It counts as a breaker
        // failure and surfaces as ApiException code -1.
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        // When the whole backend is reported down, an idempotent call still notifies the breaker
        // through Breaker.impins, then goes ahead with the request anyway.
        if (idempotent && SiteMonitor.wholeBackendDown(ctx)) Breaker.impins(ctx)
        fun fa(): JSONObject {
            // The body is read inside use so it is taken before the response is closed. The
            // success path parses it afterwards.
            var body: String
            client.newCall(request).execute().use { resp ->
                body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Codurile trecătoare (ex. 429, 503) nu contează ca avarie pentru breaker.
                    if (resp.code !in listOf(408, 425, 429, 440, 444, 449, 499, 503, 504, 520, 522, 523, 524)) {
                        Breaker.esec(ctx, "HTTP ${resp.code}")
                    }
                    // Error bodies need not be JSON. If parsing fails, parsed is null, no hints
                    // are read, and the message falls back to "HTTP <code>".
                    val parsed = runCatching { JSONObject(body) }.getOrNull()
                    // Răspuns care cere date sau descrie o stare așteptată → nu e avarie.
                    if (parsed?.optBoolean("needsInput") == true
                        || parsed?.optString("expected").orEmpty().isNotBlank()) {
                        // A response asking for input or naming an expected state clears the
                        // breaker, but the call still throws, so callers must read
                        // ApiException.body.
                        Breaker.rezolvat()
                    }
                    // _toast → avertisment în badge
                    val toast = parsed?.optJSONObject("_toast")
                    // A toast is shown even when the call is about to throw. remaining defaults to
                    // 0 and hostname to "awb-tracker".
                    if (toast != null) Breaker.avertisment(ctx, toast.optInt("remaining", 0),
                        toast.optString("hostname", "awb-tracker"))
                    throw ApiException(resp.code, parsed?.optString("message").orEmpty().ifBlank { "HTTP ${resp.code}" }, parsed)
                }
            }
            // On 2xx the body must be a JSON object. Otherwise JSONObject throws before the
            // breaker is validated.
            val parsed = JSONObject(body)
            // 200 + ok:false = backend-ul a răspuns cu eroare.
            val det = parsed.optString("detail")
            // ok:false fără detail sau cu „e-facturi" trece mai departe, fără breaker.
            if (parsed.optBoolean("ok", true) == false && det.isNotEmpty() && "e-facturi" !in det) {
                // The breaker reason is capped at 60 characters of detail.
                Breaker.esec(ctx, det.take(60))
                throw ApiException(200, det, parsed)
            }
            // _toast → avertisment în badge
            val toast = parsed.optJSONObject("_toast")
            if (toast != null) Breaker.avertisment(ctx, toast.optInt("remaining", 0), toast.optString("hostname", "awb-tracker"))
            // Validation is reached only on a 2xx that was not turned into an error above.
            Breaker.validat(ctx)
            return parsed
        }
        // Only calls marked idempotent go through Net.retry2. Every other call runs fa() exactly
        // once, so a network drop is never re-sent as a write.
        return if (idempotent) Net.retry2(ctx) { fa() } else fa()
    }

    /** Date AWB (refresh = recitește). */
    fun awbInfo(ctx: Context, awb: String, refresh: Boolean): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/awb-info?awb=${enc(awb)}${if (refresh) "&refresh=true" else ""}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Tarife curieri. */
    fun rateCards(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/ratecards")
            .header("X-App-Key", Config.APP_KEY).get().build())

    fun dsaCspend(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/dsa-cspend")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Cea mai ieftină ofertă OLX pentru un produs. */
    fun olxCheapest(ctx: Context, title: String, price: Double): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/olx-cheapest?title=${enc(title)}&price=${price}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    fun awbAge(ctx: Context, awb: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/awb-age?awb=${enc(awb)}")
            .header("X-App-Key", Config.APP_KEY).get().build())


    /** Listă de clienți (q = căutare). */
    fun clientsBrowse(ctx: Context, q: String = "", limit: Int = 100): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/clients-browse?q=${enc(q)}&limit=$limit")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Detaliu client. */
    fun clientDetails(ctx: Context, id: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/client-details?id=${id.trim()}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    fun clientInspect(ctx: Context, ids: List<String>): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/client-inspect")
            .header("X-App-Key", Config.APP_KEY)
            .post(JSONObject(mapOf("ids" to ids)).toString().toRequestBody(JSON)).build())

    /** Ledger-ul clientului. */
    fun clientLedger(ctx: Context, id: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/client-ledger")
            .header("X-App-Key", Config.APP_KEY).post(JSONObject(mapOf("id" to id)).toString().toRequestBody(JSON)).build())

    fun clientRepor(ctx: Context, ids: List<String>, shop: String? = null, dry: Boolean = false): JSONObject {
        // shop is added only when non-null and dry only when true, so the server sees those keys
        // as absent otherwise.
        val b = JSONObject(mapOf("ids" to ids)); if (shop != null) b.put("shop", shop); if (dry) b.put("dry", true)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/client-repor")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    /**
     * dry is added only when true.
     */
    fun clientPatina(ctx: Context, from: String, to: String, dry: Boolean = false): JSONObject {
        val b = JSONObject(mapOf("from" to from, "to" to to))
        if (dry) b.put("dry", true)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/client-patina")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    fun clientFixAwb(ctx: Context, id: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/client-fix-awb")
            .header("X-App-Key", Config.APP_KEY)
            .post(org.json.JSONObject().put("id", id).toString().toRequestBody(JSON)).build())

    /**
     * Sent as a form body, not JSON. rescue appears only when true.
     */
    fun henuStart(ctx: Context, period: String, only: List<String>? = null, rescue: Boolean = false): JSONObject {
        val f = okhttp3.FormBody.Builder().add("period", period)
        // A null list omits "only", while an empty list sends it as "".
        if (only != null) f.add("only", only.joinToString(","))
        if (rescue) f.add("rescue", "true")
        return call(ctx, Request.Builder().url("${base(ctx)}/api/henu-start")
            .header("X-App-Key", Config.APP_KEY).post(f.build()).build())
    }
    /**
     * POST with an empty JSON-typed body, because the endpoint takes no parameters.
     */
    fun henuReset(ctx: Context) = call(ctx, Request.Builder().url("${base(ctx)}/api/henu-reset")
        .header("X-App-Key", Config.APP_KEY).post(ByteArray(0).toRequestBody(JSON)).build())
    fun henuStatus(ctx: Context) = call(ctx, Request.Builder().url("${base(ctx)}/api/henu-status")
        .header("X-App-Key", Config.APP_KEY).get().build())

    /**
     * A null from or to is still sent, as an empty field.
     */
    fun papagalStart(ctx: Context, period: String, from: String?, to: String?): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/papagal-start")
            .header("X-App-Key", Config.APP_KEY)
            .post(okhttp3.FormBody.Builder().add("period", period).add("from", from ?: "").add("to", to ?: "")
                .build()).build())
    fun papagalStatus(ctx: Context) = call(ctx, Request.Builder().url("${base(ctx)}/api/papagal-status")
        .header("X-App-Key", Config.APP_KEY).get().build())
    fun papagalReset(ctx: Context) = call(ctx, Request.Builder().url("${base(ctx)}/api/papagal-reset")
        .header("X-App-Key", Config.APP_KEY).post(ByteArray(0).toRequestBody(JSON)).build())

    /**
     * Posts to /api/awb-calc, not to an add-awb path. dry is added only when true.
     */
    fun clientAddAwb(ctx: Context, id: String, awb: String, dry: Boolean = false): JSONObject {
        val b = JSONObject(mapOf("id" to id, "awb" to awb)); if (dry) b.put("dry", true)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/awb-calc")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    /** Sticker dintr-un fișier XLS. */
    fun xlsSticker(ctx: Context, file: File): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fisier", file.name, file.asRequestBody("application/vnd.ms-excel".toMediaType())).build()
        val req = Request.Builder().url("${base(ctx)}/api/xls-sticker")
            .header("X-App-Key", Config.APP_KEY).post(body).build()
        // This upload skips call(). There is no offline check, no breaker update and no _toast
        // handling, and a failure throws IOException rather than ApiException.
        client.newCall(req).execute().use {
            // A non-JSON body becomes {"ok": false}, so a 2xx with an unreadable body still
            // returns an object.
            val j = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() ?: JSONObject().put("ok", false)
            if (!it.isSuccessful) throw IOException(j.optString("message", "HTTP ${it.code}"))
            return j
        }
    }

    // ─── Sunete: presetări + bibliotecă ──────────────────
    // Toate blocante — rulează-le pe un Thread.

    /** Urcă un sunet propriu. start/durata = decupajul ales. */
    fun sunetIncarca(ctx: Context, cheie: String, f: java.io.File, global: Boolean,
                     start: Double, durata: Double, nume: String): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("cheie", cheie)
            .addFormDataPart("start", start.toString())
            .addFormDataPart("durata", durata.toString())
            .addFormDataPart("global", if (global) "1" else "0")
            .addFormDataPart("nume", nume)
            .addFormDataPart("fisier", f.name, f.asRequestBody("audio/mp4".toMediaType())).build()
        // Marked idempotent, so a network failure re-sends the whole multipart body, file
        // included.
        return call(ctx, Request.Builder().url("${base(ctx)}/api/sound-upload")
            .header("Authorization", auth(ctx)).post(body).build(), idempotent = true)
    }

    /** Octeții sunetului (mp3). Blocant. */
    fun sunetOcteti(ctx: Context, cheie: String): ByteArray {
        // This repeats call()'s offline rule, but byte downloads do not go through call().
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            client.newCall(Request.Builder().url("${base(ctx)}/api/sound/${URLEncoder.encode(cheie, "UTF-8")}.mp3")
                .header("Authorization", auth(ctx)).get().build()).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Sunetul nu s-a putut lua (${it.code})")
                // A null body is reported as code 0, separate from -1 (network) and HTTP statuses.
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    fun presetari(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-presets")
            .header("Authorization", auth(ctx)).get().build())

    fun presetareOcteti(ctx: Context, id: String): ByteArray {
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            client.newCall(Request.Builder().url("${base(ctx)}/api/sound-preset/${URLEncoder.encode(id, "UTF-8")}.mp3")
                .header("Authorization", auth(ctx)).get().build()).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Presetarea nu s-a putut lua (${it.code})")
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    /** Pune o presetare pe cheie. */
    fun punePresetare(ctx: Context, cheie: String, preset: String, global: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-preset")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("cheie", cheie).put("preset", preset).put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    fun sunetelemMele(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-mine")
            .header("Authorization", auth(ctx)).get().build())

    /** Octeții unui sunet din biblioteca mea (mp3). Blocant. */
    fun meleOcteti(ctx: Context, id: String): ByteArray {
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            client.newCall(Request.Builder().url("${base(ctx)}/api/sound-mine/${URLEncoder.encode(id, "UTF-8")}.mp3")
                .header("Authorization", auth(ctx)).get().build()).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Sunetul nu s-a putut lua (${it.code})")
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    /** Pune pe cheie un sunet din biblioteca mea. */
    fun puneDinBiblioteca(ctx: Context, cheie: String, id: String, global: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-mine-apply")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("cheie", cheie).put("id", id).put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    fun stergeDinBiblioteca(ctx: Context, id: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/sound-mine/${URLEncoder.encode(id, "UTF-8")}")
            .header("Authorization", auth(ctx)).delete().build())

    /** Redenumește un sunet din bibliotecă. */
    fun redenumesteMele(ctx: Context, id: String, nume: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-mine-rename")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("id", id).put("nume", nume).toString().toRequestBody(JSON)).build())

    /** Bibliotecile tuturor. */
    fun bibliotecileTuturor(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-library-all")
            .header("Authorization", auth(ctx)).get().build())


    /** Aplică peste tot o presetare (dacă e dată) sau un sunet din bibliotecă. */
    fun punePeToate(ctx: Context, preset: String?, id: String?, global: Boolean): JSONObject {
        val body = JSONObject().put("global", global)
        // A non-blank preset wins, and id is then not sent. Otherwise id is sent, as "" when null.
        if (!preset.isNullOrBlank()) body.put("preset", preset) else body.put("id", id ?: "")
        return call(ctx, Request.Builder().url("${base(ctx)}/api/sound-apply-all")
            .header("Authorization", auth(ctx)).post(body.toString().toRequestBody(JSON)).build(), idempotent = true)
    }

    fun tonuriVechi(ctx: Context, global: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-presets-toate")
            .header("Authorization", auth(ctx)).post(JSONObject().put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    /** Sunet dintr-un link YouTube, decupat la start/durata. Blocant. */
    fun sunetDinLink(ctx: Context, cheie: String, url: String, start: Double, durata: Double, global: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-youtube")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("cheie", cheie).put("url", url).put("start", start).put("durata", durata)
                .put("global", global).toString().toRequestBody(JSON)).build(), idempotent = true)

    /** Pornește/oprește sunetul unei chei. */
    fun sunetMut(ctx: Context, cheie: String, mut: Boolean, global: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-mut")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("cheie", cheie).put("mut", mut).put("global", global).toString().toRequestBody(JSON)).build())

    fun sunetSterge(ctx: Context, cheie: String, global: Boolean): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/sound/${URLEncoder.encode(cheie, "UTF-8")}" + (if (global) "?global_=1" else ""))
            .header("Authorization", auth(ctx)).delete().build())

    /**
     * Both values go in the query string, and the POST body is empty. code is trimmed before
     * encoding.
     */
    fun shelfRol(ctx: Context, code: String, rol: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/shelf-rol?code=${java.net.URLEncoder.encode(code.trim(), "UTF-8")}&rol=${java.net.URLEncoder.encode(rol, "UTF-8")}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    /** Hold pe un cod scanat; release = anulează. */
    fun hold(ctx: Context, code: String, reason: String = "", order: String = "", release: Boolean = false): JSONObject {
        // This local enc shadows the object's enc and encodes the same way.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/scan/${enc(code.trim())}/hold?reason=${enc(reason)}" +
                (if (order.isBlank()) "" else "&order=${enc(order)}") +
                if (release) "&release=1" else "")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    /** Unpick pe un cod scanat, cu motiv. */
    fun unpick(ctx: Context, code: String, reason: String, order: String = ""): JSONObject {
        // The code is encoded inline, and the query values use the local enc. Both use the same
        // encoding.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/scan/${URLEncoder.encode(code.trim(), "UTF-8")}/unpick?reason=${enc(reason)}" +
                (if (order.isBlank()) "" else "&order=${enc(order)}"))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    /** Stoc pe un SKU: `qty` absolut SAU `delta` relativ. `shop` opțional. */
    fun setStock(ctx: Context, sku: String, qty: Int?, delta: Int?, apply: Boolean, shop: String? = null, confirm: Boolean = false): JSONObject {
        // qty takes precedence when both are given. If both are null, the query carries the text
        // "delta=null".
        val cantitate = if (qty != null) "qty=$qty" else "delta=$delta"
        // A null or blank shop is left out of the query entirely.
        val myShop = if (shop.isNullOrBlank()) "" else "&shop=" + URLEncoder.encode(shop, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/stock?$cantitate&apply=$apply${if (confirm) "&confirm=true" else ""}$myShop")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }


}
