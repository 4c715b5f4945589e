/*
 * Provides blocking HTTP wrappers over two backends and returns their replies as JSONObject,
 * JSONArray or raw bytes. Most scanner endpoints build a request on the Prefs base URL with a
 * Bearer token and hand it to call(). call() runs inside retea() for the offline check and
 * exception wrapping, picks one of the lazily built OkHttp clients by method and flags, reports
 * the HTTP status to Breaker and maps errors to ApiException. A second group uses callApp()
 * against baseApp(), authenticated by X-App-Key or a BackendAuth token, with its own Breaker rules
 * for transient codes and for 200 replies that carry ok:false. Prefs must hold a base URL and a
 * token before the first group is used, and login() saves both; otherwise base() and auth() throw
 * before any request goes out. Besides the lazy clients, the one piece of shared mutable state is
 * the scan-settings cache, which setScanSetting marks stale.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Because this is a Kotlin object, its clients and settings cache are created once per process and
 * shared by every thread that calls in. Each request runs synchronously through OkHttp's
 * execute(), so callers must stay off the Android main thread, where network access is refused.
 */
object Api {

    /**
     * Codes in use: -1 offline or network error, 0 empty byte body (or a non-PDF reply in
     * labelPdf), 200 for ok:false with detail, otherwise the HTTP status. body is set only when
     * the reply parsed as JSON.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    /**
     * Media type for the JSON request bodies. It is also used for the empty "" or ByteArray(0)
     * bodies of POSTs whose data travels in the query string, since OkHttp's post() requires a
     * body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Whole-call limit for clientScan. Connect, write, read and redirects together must finish
     * within 8 s, unlike the per-phase timeouts of the base client.
     */
    private const val SCAN_CALL_TIMEOUT_S = 8L

    /**
     * Each client is built on first use. The derived clients start from client.newBuilder(), so
     * they share its connection pool and dispatcher, and touching any of them builds client first.
     */
    internal val client: OkHttpClient by lazy { buildClient() }
    /**
     * 120 s read and write. call() uses it for reads with lent=true, and sursaAudio uses it
     * directly for the audio download.
     */
    internal val clientLent: OkHttpClient by lazy { buildClientLent() }
    /**
     * call() chooses this client only for a GET or HEAD with scan=true and lent=false; scan() is
     * the caller in this object.
     */
    private val clientScan: OkHttpClient by lazy { buildClientScan() }
    /**
     * Same timeouts as client, but OkHttp will not repeat the request by itself after a connection
     * failure. call() picks this client, or clientScriereLent when lent is set, for any method
     * other than GET and HEAD.
     */
    private val clientScriere: OkHttpClient by lazy { buildClientScriere() }
    private val clientScriereLent: OkHttpClient by lazy { buildClientScriereLent() }
    /**
     * Used only by sonda(), so a health probe gives up quickly.
     */
    private val clientSonda: OkHttpClient by lazy { buildClientSonda() }
    /**
     * Label in the form "name (code)", computed once from the generated BuildConfig.
     */
    internal val versiune: String by lazy { buildVersiune() }

    /**
     * Base client with 10 s connect and 30 s read and write. login(), callArray(), labelPdf() and
     * plain reads in call() use it.
     */
    private fun buildClient() = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS).build()
    /** Rapoarte și importuri mari: citire lungă. */
    private fun buildClientLent() = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build()
    /** Scanarea răspunde repede sau deloc: tot apelul are [SCAN_CALL_TIMEOUT_S]. */
    private fun buildClientScan() = client.newBuilder().callTimeout(SCAN_CALL_TIMEOUT_S, TimeUnit.SECONDS).build()
    /** O scriere nu se retrimite singură după o cădere de conexiune (X-Op-Id o face sigură la reluare). */
    private fun buildClientScriere() = client.newBuilder().retryOnConnectionFailure(false).build()
    /**
     * Derived from clientLent rather than clientScriere, so it keeps the 120 s read and write
     * limits and also turns off automatic retry.
     */
    private fun buildClientScriereLent() = clientLent.newBuilder().retryOnConnectionFailure(false).build()
    /**
     * A 3 s connect and a 3 s per-read limit. No call timeout is set, so a reply that keeps
     * trickling bytes can take longer than 3 s in total.
     */
    private fun buildClientSonda() = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    /**
     * BuildConfig is generated by the Android Gradle plugin from the module's versionName and
     * versionCode.
     */
    private fun buildVersiune() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    /**
     * Posts the credentials as JSON. On success it stores the base URL, token, role, user, display
     * name and title in Prefs, then starts Personal.sincronizeaza. A failure surfaces as
     * ApiException with the server's detail text or a generic message that includes the status.
     */
    fun login(ctx: Context, baseUrl: String, user: String, pass: String) {
        // Inside retea(), an offline device fails with code -1 before any request is sent. An
        // IOException or a JSON parse failure of the reply is also turned into ApiException(-1).
        retea(ctx) {
            val corp = JSONObject().put("username", user).put("password", pass).toString()
            val req = Request.Builder()
                .url(baseUrl.trimEnd(*charArrayOf()) + "/api/auth/login")
                .post(corp.toRequestBody(JSON))
                .build()
            // Uses the base client, not clientScriere, so OkHttp may repeat this POST after a
            // connection failure.
            client.newCall(req).execute().use { resp ->
                stareServer(ctx, resp.code)
                // The body is read once into txt. OkHttp bodies can be consumed only once, so
                // every later parse works on this string.
                val txt = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // A non-JSON error body makes runCatching yield null, and the fallback text
                    // with the status is used. Example: a 500 reply with an HTML page gives
                    // "Autentificare esuata (500)".
                    val detail = runCatching { JSONObject(txt).optString("detail") }.getOrNull().orEmpty()
                    throw ApiException(resp.code, detail.ifBlank { "Autentificare esuata (${resp.code})" })
                }
                // A 2xx reply that is not JSON throws JSONException here, which retea() rethrows
                // as ApiException(-1).
                val o = JSONObject(txt)
                val token = o.optString("access_token")
                // optString returns "" when access_token is absent. Such a 2xx reply is refused
                // with its own status code, and nothing is written to Prefs.
                if (token.isBlank()) throw ApiException(resp.code, "Raspuns fara token")
                // When the reply lacks these fields, role defaults to "user", name to the login
                // user and title to "".
                Prefs.save(
                    ctx,
                    baseUrl.trimEnd(*charArrayOf()),
                    token,
                    o.optString("role", "user"),
                    user,
                    o.optString("name", user),
                    o.optString("title", "")
                )
                // Runs after Prefs.save, so anything it reads from Prefs already sees the new
                // token. The empty callback means its outcome is ignored here.
                Personal.sincronizeaza(ctx) { }
            }
        }
    }

    /**
     * Returns a fresh random UUID string. call() uses it for writes that carry no X-Op-Id, and
     * alertaCere, alertaActiune and similar methods use it when the caller gives no id.
     */
    fun opNou(): String = UUID.randomUUID().toString()

    /**
     * Throws ApiException(0) when no base URL is stored. Callers evaluate base(ctx) while building
     * the request, outside retea(), so this error reaches them with no online check and no Breaker
     * update.
     */
    private fun base(ctx: Context) =
        Prefs.baseUrl(ctx) ?: throw ApiException(0, "Neconfigurat")

    /**
     * Follows the same pattern as base(): with no token stored it throws ApiException(401) before
     * any network activity.
     */
    private fun auth(ctx: Context) =
        "Bearer " + (Prefs.token(ctx) ?: throw ApiException(401, "Nu esti logat"))

    /**
     * Shared guard for call(), callArray() and login(). It checks connectivity, runs the block and
     * converts failures. Being inline, the block runs in the caller's frame without a lambda
     * object.
     */
    private inline fun <T> retea(ctx: Context, bloc: () -> T): T {
        // When offline, the failure is reported to Breaker and the call fails at once with code
        // -1; no request is attempted.
        if (!Net.online(ctx)) { Breaker.esec(ctx, ""); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            return bloc()
        } catch (e: ApiException) {
            // An ApiException raised inside the block, such as the HTTP errors mapped by call(),
            // passes through unchanged so its status code is kept.
            throw e
        } catch (e: Exception) {
            // Only an IOException (timeout, refused connection, broken stream) is reported to
            // Breaker. Other exceptions, such as a JSONException from a malformed body, are
            // wrapped but not reported.
            if (e is IOException) Breaker.esec(ctx, e.javaClass.simpleName)
            // Every failure that is not an ApiException ends as code -1 with text from Net.mesaj.
            // Callers therefore cannot tell a timeout from a parse error by the code alone.
            throw ApiException(-1, Net.mesaj(ctx, e))
        }
    }

    /**
     * Breaker bookkeeping for call() and login(). Only the gateway codes 502 and 504 count as
     * failures; any other status, including 401 or 500, counts as success because the server
     * answered. Example: 503 leads to Breaker.succes.
     */
    private fun stareServer(ctx: Context, cod: Int) {
        if (cod == 502 || cod == 504) Breaker.esec(ctx, "HTTP $cod") else Breaker.succes(ctx)
    }

    /**
     * Shows a short toast when a successful reply carries test_mode:true, and does nothing
     * otherwise.
     */
    private fun anuntaModTest(ctx: Context, d: JSONObject) {
        if (!d.optBoolean("test_mode")) return
        // A toast needs a Looper thread, while call() runs on a worker thread, so the toast is
        // posted to the main looper. runCatching keeps a toast failure from affecting the request
        // result.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(ctx, "MOD TEST — nu s-a scris nimic", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Central request path for the Prefs-based backend. It gives writes an operation id, picks a
     * client, reads the reply once, reports the status to Breaker, and returns the JSON body or
     * throws ApiException with the server's detail. The lent and scan flags only choose the
     * client; they do not change error handling.
     */
    private fun call(ctx: Context, req: Request, lent: Boolean = false, scan: Boolean = false): JSONObject =
        retea(ctx) {
            // Any method other than GET or HEAD counts as a write, so POST, PUT and DELETE all get
            // an X-Op-Id and a client that does not retry.
            val scriere = req.method != "GET" && req.method != "HEAD"
            // Write requests get an operation id unless one is already set.
            val conImpId = if (scriere && req.header("X-Op-Id") == null)
                // A caller-supplied X-Op-Id, set through cuOp, printLot, alertaLot and others, is
                // kept. OkHttp header lookup ignores case, so an "x-op-id" header also counts as
                // present.
                req.newBuilder().header("X-Op-Id", opNou()).build() else req
            // Client choice: lent with a write gives clientScriereLent, lent with a read gives
            // clientLent, a write gives clientScriere, a read with scan gives clientScan, anything
            // else gives client. Example: pickBatch posts with lent=true and gets
            // clientScriereLent, while scan() is a GET with scan=true and gets clientScan.
            val cli = if (lent) { if (scriere) clientScriereLent else clientLent }
                      else { if (scriere) clientScriere else if (scan) clientScan else client }
            cli.newCall(conImpId).execute().use { resp ->
                stareServer(ctx, resp.code)
                // A null body becomes "", which the success branch turns into an empty JSONObject.
                val txt = resp.body?.string() ?: ""
                when {
                    // A 2xx reply with a blank body returns {}. A non-JSON 2xx body throws
                    // JSONException, which retea() wraps as code -1.
                    resp.isSuccessful -> { val o = if (txt.isBlank()) JSONObject() else JSONObject(txt); anuntaModTest(ctx, o); o }
                    // A 401 ignores the server's body and gives a fixed message with no body
                    // attached. The stored token is not touched here.
                    resp.code == 401 -> throw ApiException(401, "Sesiune expirata — logheaza-te din nou")
                    resp.code == 403 -> {
                        // For 403, 404 and other errors the body is parsed if possible. When
                        // parsing fails, body is null and the fixed fallback text is used;
                        // otherwise detail becomes the message and the parsed object rides along
                        // on the exception.
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        throw ApiException(403, body?.optString("detail").orEmpty().ifBlank { "Acces interzis (doar admin)" }, body)
                    }
                    resp.code == 404 -> {
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        // This 404 fallback text applies to every endpoint routed through call(),
                        // not only to scans.
                        throw ApiException(404, body?.optString("detail").orEmpty().ifBlank { "AWB negasit in xConnector sau Trendyol" }, body)
                    }
                    else -> {
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        // Example: a 409 reply with {"detail":"x"} throws ApiException(409, "x",
                        // body). A 500 reply with an HTML page throws ApiException(500, "Eroare
                        // 500") with a null body.
                        throw ApiException(resp.code, body?.optString("detail").orEmpty().ifBlank { "Eroare ${resp.code}" }, body)
                    }
                }
            }
        }

    /**
     * Variant of call() for endpoints that reply with a JSON array. It uses the base client, adds
     * no X-Op-Id and does not call stareServer, so its replies affect Breaker only through
     * retea()'s offline and IOException paths.
     */
    private fun callArray(ctx: Context, req: Request): JSONArray =
        retea(ctx) {
            client.newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: "[]"
                when {
                    resp.isSuccessful -> JSONArray(txt)
                    resp.code == 403 -> throw ApiException(403, "Doar admin")
                    resp.code == 401 -> throw ApiException(401, "Sesiune expirata")
                    else -> throw ApiException(resp.code, "Eroare ${resp.code}")
                }
            }
        }

    /**
     * Looks up a scanned code. The code is trimmed, and JSON-looking payloads are refused first.
     * With cuBreaker set, the caller can skip the request entirely while Breaker reports open.
     */
    fun scan(ctx: Context, code: String, cuBreaker: Boolean = false): JSONObject {
        // codDeTrimis runs before the Breaker check, so a JSON payload is refused with code 400
        // even while Breaker is open.
        val url = base(ctx) + "/api/scan/" + URLEncoder.encode(codDeTrimis(code), "UTF-8")
        // With Breaker open, the call fails at once with code -1. Net.online picks the message,
        // telling no connectivity apart from an unresponsive server.
        if (cuBreaker && Breaker.deschis())
            throw ApiException(-1, if (Net.online(ctx)) "Offline · serverul nu răspunde" else "Fără internet — pornește Wi-Fi sau datele mobile")
        // auth(ctx) is evaluated here, so a logged-out user gets ApiException(401) before call()
        // and its online check run.
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        // scan=true on a GET selects clientScan, so the whole scan request is capped at
        // SCAN_CALL_TIMEOUT_S seconds.
        return call(ctx, req, scan = true)
    }

    /**
     * Health probe that returns true when the server answers with any status below 500. It returns
     * false when offline, unconfigured, failing or answering 5xx. Example: 401 or 404 gives true,
     * 503 gives false. It never throws and does not touch Breaker.
     */
    fun sonda(ctx: Context): Boolean {
        if (!Net.online(ctx)) return false
        val url = Prefs.baseUrl(ctx) ?: return false
        // Uses Prefs.baseUrl directly instead of base(), so an unconfigured app yields false
        // rather than an exception.
        val b = Request.Builder().url("$url/api/scan-health").get()
        // The token is added when one is stored. The probe also works without it, because any
        // status below 500 counts as reachable.
        Prefs.token(ctx)?.let { b.header("Authorization", "Bearer $it") }
        return runCatching {
            // runCatching turns timeouts and connection errors into false. use{} closes the
            // response without reading its body.
            clientSonda.newCall(b.build()).execute().use { it.code < 500 }
        }.getOrDefault(false)
    }

    // HTTP endpoint wrappers for shelves, products, stores, picking, lots, orders, scan settings
    // and sounds. Each wrapper builds an authorised request and hands it to the shared call helper.

    /** Refuză codurile 2D care conțin JSON (obiect sau listă) în loc de AWB sau produs. */
    private fun codDeTrimis(code: String): String {
        // Leading and trailing whitespace from the scanner is dropped, and the trimmed value is
        // what gets sent.
        val s = code.trim()
        // A payload starting with { or [ is refused with code 400 before any request. This check
        // runs in scan(), shelfResolve() and segment(). Example: a QR holding {"a":1} gives
        // ApiException(400).
        if (s.startsWith("{") || s.startsWith("[")) {
            throw ApiException(400, "Cod: QR cu date, nu AWB sau produs \u00b7 nu se trimite")
        }
        return s
    }

    /** Renunță la cod 2D plin cu JSON (ambiguu). */
    fun shelfResolve(ctx: Context, code: String): JSONObject {
        // codDeTrimis both trims and validates the code before encoding. shelfDefine below only
        // trims.
        val url = "${base(ctx)}/api/shelf-resolve?code=${URLEncoder.encode(codDeTrimis(code), "UTF-8")}"
        return call(ctx, Request.Builder().url(url).header("Authorization", auth(ctx)).get().build())
    }

    /** Definește/actualizează o podea de locație pentru un cod + nume. */
    fun shelfDefine(ctx: Context, code: String, name: String): JSONObject {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        // Code and name travel as trimmed query parameters, and the POST body stays empty.
        val url = "${base(ctx)}/api/shelf-define?code=${enc(code.trim())}&name=${enc(name.trim())}"
        return call(
            ctx,
            Request.Builder().url(url).header("Authorization", auth(ctx))
                .post("".toRequestBody(JSON)).build(),
        )
    }

    /**
     * with_items=1 is added only when withItems is true.
     */
    fun shelfList(ctx: Context, withItems: Boolean = false): JSONObject {
        val ext = if (withItems) "?with_items=1" else ""
        return call(ctx, Request.Builder().url("${base(ctx)}/api/shelf-list$ext").header("Authorization", auth(ctx)).get().build())
    }

    /**
     * The SKU is trimmed and form-encoded into the path. The reply is returned exactly as call()
     * parsed it.
     */
    fun productSplit(ctx: Context, sku: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/split").header("Authorization", auth(ctx)).get().build())

    /**
     * stores is sent unchanged under "stores" in a JSON body. As a POST, it gets an X-Op-Id and
     * runs on clientScriere.
     */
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
        // Paging uses limit and offset in the query. store and q are trimmed and encoded, and an
        // empty q is still sent as an empty parameter.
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
        // This local enc shadows the object-level enc(); both form-encode in UTF-8.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        // motiv is appended only when non-blank; a blank reason leaves the parameter out entirely.
        val mot = if (motiv.isBlank()) "" else "&motiv=${enc(motiv)}"
        // With intreabaSursa set, the flag is followed verbatim by whatever query text
        // SursaMarfa.parametruAceeasi() returns.
        val intreabaUrl = if (intreabaSursa) "&intreaba_sursa=1${SursaMarfa.parametruAceeasi()}" else ""
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/shelf-put?code=${enc(code.trim())}&sku=${enc(sku.trim())}&qty=$qty$mot$intreabaUrl" +
                (if (!sursa.isNullOrBlank()) "&sursa=${enc(sursa)}" else ""))
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    fun shelf(ctx: Context, label: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/shelf?label=${URLEncoder.encode(label.trim(), "UTF-8")}").header("Authorization", auth(ctx)).get().build())

    /**
     * The JSON body always holds kind, note and order. image_b64 is added only when given and
     * non-blank.
     */
    fun productIssue(ctx: Context, sku: String, kind: String, note: String, order: String = "", imageB64: String? = null): JSONObject {
        val body = JSONObject().put("kind", kind).put("note", note).put("order", order)
            .apply { if (!imageB64.isNullOrBlank()) put("image_b64", imageB64) }
        return call(ctx, Request.Builder().url("${base(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/issue")
            .header("Authorization", auth(ctx)).post(body.toString().toRequestBody(JSON)).build())
    }

    /**
     * The photo travels as a base64 string inside a JSON body, so the whole image is held in
     * memory as text while the request is built.
     */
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
    /**
     * Time of the last fetch in epoch milliseconds. The value 0 makes the cache stale for any
     * realistic maxVarstaMs.
     */
    @Volatile private var setariLa: Long = 0

    /**
     * Returns the cached settings while they are younger than maxVarstaMs; otherwise it fetches,
     * stores and hands them to Statia. Example: fetched at t=0, a call at t=4 min returns the
     * cache, and a call at t=6 min refetches. maxVarstaMs=0 forces a fetch.
     */
    fun scanSettingsCached(ctx: Context, maxVarstaMs: Long = SETARI_TTL_MS): JSONObject {
        val cache = setariCache
        if (cache != null && System.currentTimeMillis() - setariLa < maxVarstaMs) return cache
        // If the fetch throws, cache and timestamp stay unchanged and the exception propagates;
        // the stale cache is not returned as a fallback.
        val fresh = scanSettings(ctx)
        setariCache = fresh
        // The timestamp is taken after the reply arrives, so the age counts from then, not from
        // when the request started.
        setariLa = System.currentTimeMillis()
        // Statia își actualizează copia locală a setărilor.
        Statia.dinSetari(ctx, fresh)
        return fresh
    }

    /**
     * After a successful change, setariLa is reset to 0, so the next scanSettingsCached() call
     * refetches. The old object stays in setariCache but is not served for any normal maxVarstaMs.
     * If call() throws, .also does not run and the cache is left as it was. value is sent as
     * "true" or "false".
     */
    fun setScanSetting(ctx: Context, key: String, value: Boolean): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-settings?key=${URLEncoder.encode(key, "UTF-8")}&value=$value")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
            .also { setariLa = 0 }

    fun catalog(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/scan-catalog").header("Authorization", auth(ctx)).get().build())

    /**
     * days defaults to 3 and is sent as given.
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
     * Adds the caller's operation id only when it is non-blank. Otherwise the request leaves
     * without one, and call() generates a fresh id because the request is a write.
     */
    private fun cuOp(b: Request.Builder, opId: String?) =
        if (opId.isNullOrBlank()) b else b.header("X-Op-Id", opId)

    /** Marchează mai multe coduri într-o singură cerere. */
    fun pickBatch(ctx: Context, codes: List<String>, action: String = "picked", batch: String = "",
                  intreaba: Boolean = false, statie: String? = null): JSONObject {
        // Each code is trimmed before it goes into the array; duplicates are kept in order.
        val arr = org.json.JSONArray()
        codes.forEach { arr.put(it.trim()) }
        // batch is always in the body, even as "", while intreaba and statie are added only when
        // set.
        val body = JSONObject().put("codes", arr).put("action", action).put("batch", batch)
        if (intreaba) body.put("intreaba", true)   // vezi `Api.pick`
        if (!statie.isNullOrBlank()) body.put("statie", statie)
        // The trailing true is lent, so this POST runs on clientScriereLent with 120 s read and
        // write limits.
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

    /** Wrapper OkHttp peste backend-ul tău. Toate metodele sunt blocante — rulează-le pe un Thread. */
    val clientApp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Returns the app-private SharedPreferences file named "awb_prefs".
     */
    fun preferences(ctx: Context) = ctx.getSharedPreferences("awb_prefs", Context.MODE_PRIVATE)
    /**
     * Unlike base(), this does not throw for an absent URL. The stored URL is trimmed and loses
     * its trailing slashes, and Config.DEFAULT_BASE_URL is used when none is stored. Example: "
     * <base>/ " becomes "<base>".
     */
    private fun baseApp(ctx: Context): String =
        Prefs.baseUrl(ctx)?.trim()?.trimEnd('/')
            ?: Config.DEFAULT_BASE_URL

    /**
     * App-key endpoints send Config.APP_KEY as X-App-Key instead of a Bearer token, and the AWB is
     * form-encoded with enc().
     */
    fun awbClicks(ctx: Context, awb: String): JSONObject =
        callApp(
            ctx,
            Request.Builder().url("${baseApp(ctx)}/api/awb-clicks?awb=${enc(awb)}")
                .header("X-App-Key", Config.APP_KEY).get().build(),
        )

    /**
     * The Bearer token for callApp endpoints comes from BackendAuth, not from Prefs.
     */
    private fun authApp(ctx: Context): String = "Bearer ${BackendAuth.token(ctx)}"
    /**
     * Object-level encoder used by the callApp endpoints and by the print, alert and label
     * endpoints. Some methods declare a local enc that shadows it.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Request path for the baseApp() endpoints. Unlike call(), it uses only clientApp and adds no
     * X-Op-Id. It takes error text from "message", treats a 200 reply with ok:false and a detail
     * as a failure, and feeds Breaker with finer rules.
     */
    private fun callApp(
        ctx: Context,
        request: Request,
        /** true = cererea poate fi reîncercată (Net.retry2) după o cădere de rețea. */
        idempotent: Boolean = false,
    ): JSONObject {
        // Offline fails fast with code -1, as in retea(), but the reason handed to Breaker is
        // "fără rețea".
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        // For a retryable request, Breaker.impins is called before the first attempt whenever
        // SiteMonitor reports the whole backend down.
        if (idempotent && SiteMonitor.wholeBackendDown(ctx)) Breaker.impins(ctx)
        // One attempt, kept as a local function so Net.retry2 can run it again for idempotent
        // requests.
        fun fa(): JSONObject {
            // body is assigned inside use{} and read after it, because the response is closed once
            // use{} returns.
            var body: String
            // fa() has no try/catch of its own. An IOException from execute() or a JSONException
            // from parsing leaves fa() as it is, not as ApiException.
            clientApp.newCall(request).execute().use { resp ->
                body = resp.body?.string().orEmpty()
                // Every non-2xx reply ends in the ApiException below; the steps before it only
                // decide what Breaker hears.
                if (!resp.isSuccessful) {
                    // Codurile trecătoare (ex. 429, 503) nu contează ca avarie pentru breaker.
                    if (resp.code !in listOf(408, 425, 429, 440, 444, 449, 499, 503, 504, 520, 522, 523, 524)) {
                        // Codes in the list above count as transient and are skipped; any other
                        // failing status is reported. Example: 500 or 404 leads to
                        // Breaker.esec("HTTP 500") or esec("HTTP 404"), while 429 or 503 causes no
                        // esec call.
                        Breaker.esec(ctx, "HTTP ${resp.code}")
                    }
                    // The error body is parsed once and reused for the needsInput/expected check,
                    // the _toast warning and the exception's body. A non-JSON body leaves parsed
                    // null.
                    val parsed = runCatching { JSONObject(body) }.getOrNull()
                    // Răspuns care cere date sau descrie o stare așteptată → nu e avarie.
                    if (parsed?.optBoolean("needsInput") == true
                        || parsed?.optString("expected").orEmpty().isNotBlank()) {
                        // This runs after the esec call above. A 4xx reply with needsInput:true is
                        // therefore reported first to esec and then to rezolvat(), in that order.
                        Breaker.rezolvat()
                    }
                    // _toast → avertisment în badge
                    val toast = parsed?.optJSONObject("_toast")
                    // When fields are absent, _toast.remaining defaults to 0 and hostname to
                    // "awb-tracker".
                    if (toast != null) Breaker.avertisment(ctx, toast.optInt("remaining", 0),
                        toast.optString("hostname", "awb-tracker"))
                    // The message comes from "message", not from "detail" as in call(), and falls
                    // back to "HTTP <code>". Example: a 422 reply with {"message":"x"} gives
                    // ApiException(422, "x", parsed).
                    throw ApiException(resp.code, parsed?.optString("message").orEmpty().ifBlank { "HTTP ${resp.code}" }, parsed)
                }
            }
            // A 2xx reply that is empty or not JSON throws JSONException here. Unlike call(), an
            // empty body is not mapped to {}.
            val parsed = JSONObject(body)
            // 200 + ok:false = backend-ul a răspuns cu eroare.
            val det = parsed.optString("detail")
            // ok:false fără detail sau cu „e-facturi" trece mai departe, fără breaker.
            if (parsed.optBoolean("ok", true) == false && det.isNotEmpty() && "e-facturi" !in det) {
                // ok defaults to true, so a reply without "ok" passes. The call fails only for
                // ok:false with a non-empty detail that does not contain "e-facturi". Example:
                // {"ok":false,"detail":"x"} leads to esec("x") and ApiException(200), while
                // {"ok":false} is returned as success. Breaker receives at most the first 60
                // characters of the detail.
                Breaker.esec(ctx, det.take(60))
                // Code 200 marks a server-side refusal that arrived with HTTP 200; the parsed
                // reply rides along as the exception's body.
                throw ApiException(200, det, parsed)
            }
            // _toast → avertisment în badge
            val toast = parsed.optJSONObject("_toast")
            // The same _toast handling as on errors, applied here to successful replies.
            if (toast != null) Breaker.avertisment(ctx, toast.optInt("remaining", 0), toast.optString("hostname", "awb-tracker"))
            // Breaker.validat runs only for a reply that passed every check above; the error paths
            // never reach it.
            Breaker.validat(ctx)
            return parsed
        }
        // Only idempotent calls are wrapped in Net.retry2; all others run fa() exactly once.
        return if (idempotent) Net.retry2(ctx) { fa() } else fa()
    }

    /** Date AWB (refresh = recitește). */
    fun awbInfo(ctx: Context, awb: String, refresh: Boolean): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/awb-info?awb=${enc(awb)}${if (refresh) "&refresh=true" else ""}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Tarife curieri. */
    fun rateCards(ctx: Context): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/ratecards")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /**
     * Plain GET with the app key; the reply is returned as callApp parsed it.
     */
    fun dsaCspend(ctx: Context): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/dsa-cspend")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Cea mai ieftină ofertă OLX pentru un produs. */
    fun olxCheapest(ctx: Context, title: String, price: Double): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/olx-cheapest?title=${enc(title)}&price=${price}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /**
     * The AWB is form-encoded into the query and is not trimmed.
     */
    fun awbAge(ctx: Context, awb: String): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/awb-age?awb=${enc(awb)}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Listă de clienți (q = căutare). */
    fun clientsBrowse(ctx: Context, q: String = "", limit: Int = 100): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/clients-browse?q=${enc(q)}&limit=$limit")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /** Detaliu client. */
    fun clientDetails(ctx: Context, id: String): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/client-details?id=${id.trim()}")
            .header("X-App-Key", Config.APP_KEY).get().build())

    /**
     * ids travel as a JSON array through JSONObject(Map); an empty list becomes "ids":[].
     */
    fun clientInspect(ctx: Context, ids: List<String>): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/client-inspect")
            .header("X-App-Key", Config.APP_KEY)
            .post(JSONObject(mapOf("ids" to ids)).toString().toRequestBody(JSON)).build())

    /** Ledger-ul clientului. */
    fun clientLedger(ctx: Context, id: String): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/client-ledger")
            .header("X-App-Key", Config.APP_KEY).post(JSONObject(mapOf("id" to id)).toString().toRequestBody(JSON)).build())

    /**
     * shop is added whenever it is non-null, so an empty string is still sent. dry is added only
     * when true.
     */
    fun clientRepor(ctx: Context, ids: List<String>, shop: String? = null, dry: Boolean = false): JSONObject {
        val b = JSONObject(mapOf("ids" to ids)); if (shop != null) b.put("shop", shop); if (dry) b.put("dry", true)
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/client-repor")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    /**
     * from and to are always in the body; dry is added only when true.
     */
    fun clientPatina(ctx: Context, from: String, to: String, dry: Boolean = false): JSONObject {
        val b = JSONObject(mapOf("from" to from, "to" to to))
        if (dry) b.put("dry", true)
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/client-patina")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    /**
     * Posts a single id in a JSON body through callApp.
     */
    fun clientFixAwb(ctx: Context, id: String): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/client-fix-awb")
            .header("X-App-Key", Config.APP_KEY)
            .post(org.json.JSONObject().put("id", id).toString().toRequestBody(JSON)).build())

    fun henuStart(ctx: Context, period: String, only: List<String>? = null, rescue: Boolean = false): JSONObject {
        // Form-encoded body instead of JSON. only is joined with commas, so ["a","b"] becomes
        // "a,b"; it is sent only when non-null, and rescue only when true.
        val f = okhttp3.FormBody.Builder().add("period", period)
        if (only != null) f.add("only", only.joinToString(","))
        if (rescue) f.add("rescue", "true")
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/henu-start")
            .header("X-App-Key", Config.APP_KEY).post(f.build()).build())
    }
    /**
     * An empty ByteArray body labelled as JSON, because OkHttp requires a body for POST.
     */
    fun henuReset(ctx: Context) = callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/henu-reset")
        .header("X-App-Key", Config.APP_KEY).post(ByteArray(0).toRequestBody(JSON)).build())
    fun henuStatus(ctx: Context) = callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/henu-status")
        .header("X-App-Key", Config.APP_KEY).get().build())

    /**
     * from and to become "" when null, so both fields are always present in the form.
     */
    fun papagalStart(ctx: Context, period: String, from: String?, to: String?): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/papagal-start")
            .header("X-App-Key", Config.APP_KEY)
            .post(okhttp3.FormBody.Builder().add("period", period).add("from", from ?: "").add("to", to ?: "")
                .build()).build())
    fun papagalStatus(ctx: Context) = callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/papagal-status")
        .header("X-App-Key", Config.APP_KEY).get().build())
    fun papagalReset(ctx: Context) = callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/papagal-reset")
        .header("X-App-Key", Config.APP_KEY).post(ByteArray(0).toRequestBody(JSON)).build())

    /**
     * Posts to /api/awb-calc; dry goes into the body only when true.
     */
    fun clientAddAwb(ctx: Context, id: String, awb: String, dry: Boolean = false): JSONObject {
        val b = JSONObject(mapOf("id" to id, "awb" to awb)); if (dry) b.put("dry", true)
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/awb-calc")
            .header("X-App-Key", Config.APP_KEY).post(b.toString().toRequestBody(JSON)).build())
    }

    /** Sticker dintr-un fișier XLS. */
    fun xlsSticker(ctx: Context, file: File): JSONObject {
        // Multipart upload with one part, "fisier", carrying the file under its own name with the
        // Excel MIME type. The file is streamed from disk when the request is written.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fisier", file.name, file.asRequestBody("application/vnd.ms-excel".toMediaType())).build()
        val req = Request.Builder().url("${baseApp(ctx)}/api/xls-sticker")
            .header("X-App-Key", Config.APP_KEY).post(body).build()
        // This upload skips callApp(). There is no offline check, no breaker update and no _toast
        // handling, and a failure throws IOException rather than ApiException.
        clientApp.newCall(req).execute().use {
            // An unparseable body becomes {"ok":false}, so a successful HTTP reply with a non-JSON
            // body returns that object instead of throwing.
            val j = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull() ?: JSONObject().put("ok", false)
            // The error text comes from "message" or falls back to "HTTP <code>", and is thrown as
            // IOException.
            if (!it.isSuccessful) throw IOException(j.optString("message", "HTTP ${it.code}"))
            return j
        }
    }

    // ─── Sunete: presetări + bibliotecă ──────────────────
    // Toate blocante — rulează-le pe un Thread.

    /** Urcă un sunet propriu. start/durata = decupajul ales. */
    fun sunetIncarca(ctx: Context, cheie: String, f: java.io.File, global: Boolean,
                     start: Double, durata: Double, nume: String): JSONObject {
        // Multipart form: the trim window goes as decimal strings (1.5 becomes "1.5"), global as
        // "1" or "0", and the file as audio/mp4.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("cheie", cheie)
            .addFormDataPart("start", start.toString())
            .addFormDataPart("durata", durata.toString())
            .addFormDataPart("global", if (global) "1" else "0")
            .addFormDataPart("nume", nume)
            .addFormDataPart("fisier", f.name, f.asRequestBody("audio/mp4".toMediaType())).build()
        // idempotent=true lets Net.retry2 run the whole attempt again after a network failure; the
        // BackendAuth token is sent as Bearer.
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-upload")
            .header("Authorization", authApp(ctx)).post(body).build(), idempotent = true)
    }

    /** Octeții sunetului (mp3). Blocant. */
    fun sunetOcteti(ctx: Context, cheie: String): ByteArray {
        // This repeats callApp()'s offline rule, but byte downloads do not go through callApp().
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        // Same mapping as retea(): an ApiException passes through, an IOException is reported to
        // Breaker, and everything else becomes code -1. HTTP errors are not reported to Breaker
        // here.
        try {
            // The key is form-encoded into the path before ".mp3".
            clientApp.newCall(Request.Builder().url("${baseApp(ctx)}/api/sound/${URLEncoder.encode(cheie, "UTF-8")}.mp3")
                .header("Authorization", authApp(ctx)).get().build()).execute().use {
                // A non-2xx reply fails with its status, and the body is not read.
                if (!it.isSuccessful) throw ApiException(it.code, "Sunetul nu s-a putut lua (${it.code})")
                // The whole MP3 is loaded into memory; a null body becomes ApiException(0).
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    fun presetari(ctx: Context): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-presets")
            .header("Authorization", authApp(ctx)).get().build())

    /**
     * Same download pattern as sunetOcteti, for a preset id.
     */
    fun presetareOcteti(ctx: Context, id: String): ByteArray {
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            clientApp.newCall(Request.Builder().url("${baseApp(ctx)}/api/sound-preset/${URLEncoder.encode(id, "UTF-8")}.mp3")
                .header("Authorization", authApp(ctx)).get().build()).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Presetarea nu s-a putut lua (${it.code})")
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    /** Pune o presetare pe cheie. */
    fun punePresetare(ctx: Context, cheie: String, preset: String, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-preset")
            .header("Authorization", authApp(ctx))
            .post(JSONObject().put("cheie", cheie).put("preset", preset).put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    /**
     * Lists the user's own sounds using the BackendAuth token; it is not marked idempotent.
     */
    fun suneteleMele(ctx: Context): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-mine")
            .header("Authorization", authApp(ctx)).get().build())

    /** Octeții unui sunet din biblioteca mea (mp3). Blocant. */
    fun meleOcteti(ctx: Context, id: String): ByteArray {
        // Byte downloads bypass callApp, so its offline rule is repeated here.
        if (!Net.online(ctx)) { Breaker.esec(ctx, "fără rețea"); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            clientApp.newCall(Request.Builder().url("${baseApp(ctx)}/api/sound-mine/${URLEncoder.encode(id, "UTF-8")}.mp3")
                .header("Authorization", authApp(ctx)).get().build()).execute().use {
                if (!it.isSuccessful) throw ApiException(it.code, "Sunetul nu s-a putut lua (${it.code})")
                return it.body?.bytes() ?: throw ApiException(0, "Răspuns gol")
            }
        } catch (e: ApiException) { throw e
        } catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    /** Pune pe cheie un sunet din biblioteca mea. */
    fun puneDinBiblioteca(ctx: Context, cheie: String, id: String, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-mine-apply")
            .header("Authorization", authApp(ctx))
            .post(JSONObject().put("cheie", cheie).put("id", id).put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    /**
     * DELETE with the id in the path. It is not marked idempotent, so it is attempted once.
     */
    fun stergeDinBiblioteca(ctx: Context, id: String): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/sound-mine/${URLEncoder.encode(id, "UTF-8")}")
            .header("Authorization", authApp(ctx)).delete().build())

    /** Redenumește un sunet din bibliotecă. */
    fun redenumesteMele(ctx: Context, id: String, nume: String): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-mine-rename")
            .header("Authorization", authApp(ctx))
            .post(JSONObject().put("id", id).put("nume", nume).toString().toRequestBody(JSON)).build())

    /** Bibliotecile tuturor. */
    fun bibliotecileTuturor(ctx: Context): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-library-all")
            .header("Authorization", authApp(ctx)).get().build())

    /** Aplică peste tot o presetare (dacă e dată) sau un sunet din bibliotecă. */
    fun punePeToate(ctx: Context, preset: String?, id: String?, global: Boolean): JSONObject {
        // global is always sent. preset is used when non-blank; otherwise id is sent, as "" when
        // null.
        val body = JSONObject().put("global", global)
        // Only one of preset or id ever goes into the body, never both.
        if (!preset.isNullOrBlank()) body.put("preset", preset) else body.put("id", id ?: "")
        return callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-apply-all")
            .header("Authorization", authApp(ctx)).post(body.toString().toRequestBody(JSON)).build(), idempotent = true)
    }

    /**
     * Marked idempotent, so Net.retry2 may repeat it after a network failure, like the other
     * apply-style calls.
     */
    fun tonuriVechi(ctx: Context, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-presets-toate")
            .header("Authorization", authApp(ctx)).post(JSONObject().put("global", global)
                .toString().toRequestBody(JSON)).build(), idempotent = true)

    /** Sunet dintr-un link YouTube, decupat la start/durata. Blocant. */
    fun sunetDinLink(ctx: Context, cheie: String, url: String, start: Double, durata: Double, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-youtube")
            .header("Authorization", authApp(ctx))
            .post(JSONObject().put("cheie", cheie).put("url", url).put("start", start).put("durata", durata)
                .put("global", global).toString().toRequestBody(JSON)).build(), idempotent = true)

    /** Pornește/oprește sunetul unei chei. */
    fun sunetMut(ctx: Context, cheie: String, mut: Boolean, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder().url("${baseApp(ctx)}/api/sound-mut")
            .header("Authorization", authApp(ctx))
            .post(JSONObject().put("cheie", cheie).put("mut", mut).put("global", global).toString().toRequestBody(JSON)).build())

    /**
     * global_=1 is appended only for a global delete; otherwise the URL has no query string.
     */
    fun sunetSterge(ctx: Context, cheie: String, global: Boolean): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/sound/${URLEncoder.encode(cheie, "UTF-8")}" + (if (global) "?global_=1" else ""))
            .header("Authorization", authApp(ctx)).delete().build())

    /**
     * Goes through callApp against baseApp() with the BackendAuth token, not through call().
     */
    fun shelfRol(ctx: Context, code: String, rol: String): JSONObject =
        callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/shelf-rol?code=${java.net.URLEncoder.encode(code.trim(), "UTF-8")}&rol=${java.net.URLEncoder.encode(rol, "UTF-8")}")
            .header("Authorization", authApp(ctx)).post("".toRequestBody(JSON)).build())

    /** Hold pe un cod scanat; release = anulează. */
    fun hold(ctx: Context, code: String, reason: String = "", order: String = "", release: Boolean = false): JSONObject {
        // reason is always sent, possibly empty; order and release are added only when set.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        return callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/scan/${enc(code.trim())}/hold?reason=${enc(reason)}" +
                (if (order.isBlank()) "" else "&order=${enc(order)}") +
                if (release) "&release=1" else "")
            .header("Authorization", authApp(ctx)).post("".toRequestBody(JSON)).build())
    }

    /** Unpick pe un cod scanat, cu motiv. */
    fun unpick(ctx: Context, code: String, reason: String, order: String = ""): JSONObject {
        // The code is trimmed into the path, reason is always sent, and order only when non-blank.
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        return callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/scan/${URLEncoder.encode(code.trim(), "UTF-8")}/unpick?reason=${enc(reason)}" +
                (if (order.isBlank()) "" else "&order=${enc(order)}"))
            .header("Authorization", authApp(ctx)).post("".toRequestBody(JSON)).build())
    }

    /** Stoc pe un SKU: `qty` absolut SAU `delta` relativ. `shop` opțional. */
    fun setStock(ctx: Context, sku: String, qty: Int?, delta: Int?, apply: Boolean, shop: String? = null, confirm: Boolean = false): JSONObject {
        // qty takes precedence when non-null, and delta is then ignored. Example: qty=5 with
        // delta=2 sends "qty=5".
        val cantitate = if (qty != null) "qty=$qty" else "delta=$delta"
        // shop is encoded and appended only when non-blank. apply is always sent as true or false,
        // and confirm only when true.
        val myShop = if (shop.isNullOrBlank()) "" else "&shop=" + URLEncoder.encode(shop, "UTF-8")
        return callApp(ctx, Request.Builder()
            .url("${baseApp(ctx)}/api/product/${URLEncoder.encode(sku.trim(), "UTF-8")}/stock?$cantitate&apply=$apply${if (confirm) "&confirm=true" else ""}$myShop")
            .header("Authorization", authApp(ctx)).post("".toRequestBody(JSON)).build())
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
     * The trimmed scanned code goes in the path. sku is encoded without trimming, while zone, rack
     * and level are trimmed.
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
     * Defaults are period "30", sort "open" and limit 60. q is trimmed, store is sent even when
     * empty, and stoc and categorie only when non-blank.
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
     * All five parameters are always sent, trimmed, so an empty code or sku goes out as an empty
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
     * photo is sent only together with box_damaged=1, even when photo is non-empty. station,
     * implicit and cid are added only when set, and order is always sent.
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
     * The path uses the trimmed AWB, or order when the AWB is blank. Example: awb="  " with
     * order="C1" gives /api/scan/C1/pick-rest. qty is added only when above 0.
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
        // cids become a JSON array in the body, in list order.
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
     * plan=true issues a GET, so call() adds no X-Op-Id and uses the base client. plan=false posts
     * with an X-Op-Id on clientScriere.
     */
    fun returTot(ctx: Context, code: String, station: String, cid: String, plan: Boolean = false,
                 lot: String = "", coleteAici: Int = 0): JSONObject {
        // lot is added only when non-blank and colete_aici only when positive; station and cid are
        // always sent.
        val u = base(ctx) + "/api/scan/${returTotEncode(code.trim())}/retur-tot" +
                "?station=${returTotEncode(station)}&cid=${returTotEncode(cid)}" +
                (if (lot.isNotBlank()) "&lot=${returTotEncode(lot)}" else "") +
                (if (coleteAici > 0) "&colete_aici=$coleteAici" else "")
        val b = Request.Builder().url(u).header("Authorization", auth(ctx))
        // The same URL serves both modes; only the method differs.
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
     * reason and order are always sent; photo goes only with box_damaged=1.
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
     * qty defaults to 1; shelf code and SKU are encoded without trimming.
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
     * URLEncoder turns spaces into '+', and in a URL path '+' is a literal plus, so '+' is swapped
     * for %20. A literal '+' in the code is already encoded as %2B and is unaffected. Example:
     * "CUTIE A" becomes "CUTIE%20A".
     */
    fun consumableGet(ctx: Context, code: String): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables/${java.net.URLEncoder.encode(code.trim(), "UTF-8").replace("+", "%20")}")
            .header("Authorization", auth(ctx)).get().build())

    private fun consumableUpsertEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * Upsert through query parameters. min_qty defaults to 0 and unit to "buc"; code and name are
     * encoded without trimming.
     */
    fun consumableUpsert(ctx: Context, code: String, name: String,
                         minQty: Int = 0, barcode: String = "", unit: String = "buc"): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables?code=${consumableUpsertEncode(code)}&name=${consumableUpsertEncode(name)}" +
                 "&min_qty=$minQty&barcode=${consumableUpsertEncode(barcode)}&unit=${consumableUpsertEncode(unit)}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    private fun consumableAssignEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
    /**
     * qtyPer is written with Kotlin's Double toString, so 0.5 becomes "0.5".
     */
    fun consumableAssign(ctx: Context, sku: String, consCode: String, qtyPer: Double): JSONObject =
        call(ctx, Request.Builder()
            .url(base(ctx) + "/api/consumables/assign?sku=${consumableAssignEncode(sku)}" +
                 "&cons_code=${consumableAssignEncode(consCode)}&qty_per=$qtyPer")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // barcode override per SKU
    private fun encodeBarcodeOverride(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    // inlocuieste barcode-ul vechi al unui produs cu cel nou
    fun barcodeOverride(ctx: Context, sku: String, barcode: String): JSONObject {
        // sku and barcode are both encoded and neither is trimmed.
        val req = Request.Builder()
            .url("${base(ctx)}/api/barcode-override?sku=${encodeBarcodeOverride(sku)}" +
                 "&barcode=${encodeBarcodeOverride(barcode)}")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON))
            .build()
        return call(ctx, req)
    }

    private fun encodeConsumableConsume(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")
    private fun encodeConsumableDelete(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    // dezactiveaza un consumabil
    fun consumableDelete(ctx: Context, code: String): JSONObject {
        // Deactivation posts to the same path as consumableUpsert, with only the code and
        // deactivate=1.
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
        // corectie=1 is added only when true; the codes and SKU are encoded untrimmed.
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
     * mode defaults to "add" and is sent encoded.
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
        // Same source-question query as shelfPut; sursa is appended only when non-blank.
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
        // Builds a URL string only; nothing is requested. base(ctx) still throws ApiException(0)
        // when no URL is configured.
        val encode = { s: String -> java.net.URLEncoder.encode(s, "UTF-8") }
        return "${base(ctx)}/api/shelf-label-cons?code=${encode(code.trim())}"
    }

    fun consumableConsume(ctx: Context, code: String, qty: Int,
                          reason: String, order: String = ""): JSONObject {
        // The code is a path segment, so spaces become %20 as in consumableGet. reason and order
        // are query values and keep '+'.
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
        // The scanned code is trimmed into the path; sku and shelfCode are encoded as given.
        val b = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}" +
                 "/pick-from-shelf?sku=${encodePickFromShelf(sku)}" +
                 "&shelf_code=${encodePickFromShelf(shelfCode)}&qty=$qty")
            .header("Authorization", auth(ctx))
        // cuOp runs before post(), and a blank opId lets call() generate one instead.
        return call(ctx, cuOp(b, opId).post("".toRequestBody(JSON)).build())
    }

    // seteaza raftul implicit al unui produs
    private fun encodeProductDefaultShelf(s: String) =
        java.net.URLEncoder.encode(s, "UTF-8")

    fun productDefaultShelf(ctx: Context, sku: String, shelfCode: String,
                            station: String = ""): JSONObject {
        // station is appended only when non-blank.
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
        // order is appended only when non-blank.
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

    /**
     * days defaults to 3 and top to 100; category and station are added only when non-blank.
     */
    fun demandToday(ctx: Context, days: Int = 3, top: Int = 100,
                    category: String = "", station: String = ""): JSONObject {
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

    /**
     * The shelf goes out under the parameter name "code", and only when non-blank; station
     * likewise.
     */
    fun pickCredit(ctx: Context, sku: String, qty: Int, shelfCode: String = "", station: String = ""): JSONObject {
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
        // id and returnToShelf go straight into the path and query, with returnToShelf written as
        // "true" or "false".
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
        // Uses the same '+' to %20 swap as consumableGet, because the reference is a path segment.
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
        // ref is trimmed, text is sent as given, and replace:true is always included.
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
        // ref is added only when non-blank; sku is encoded untrimmed.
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


    /**
     * sku, qty and reason are all sent, and reason may be empty.
     */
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
        // Codes are joined by commas before the whole string is encoded, so ["A","B"] becomes
        // codes=A%2CB.
        val c = codes.joinToString(",")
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

    /**
     * Links a bax barcode to a SKU and quantity through query parameters on an empty POST.
     */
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
        // Same opId rule as pickFromShelf: cuOp runs before post().
        val req = cuOp(Request.Builder()
            .url("${base(ctx)}/api/scan/${URLEncoder.encode(code.trim(), "UTF-8")}/pick-item?sku=${e(sku)}&qty=$qty$o")
            .header("Authorization", auth(ctx)), opId).post("".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** URL imagine produs: relativ (/...) -> absolut cu host-ul curent. */
    fun imgUrl(ctx: Context, u: String?): String? {
        // A null URL is treated as "".
        val s = u?.trim() ?: ""
        // Blank input and the literal text "null" both mean there is no image.
        if (s.isBlank() || s == "null") return null
        // A relative path gets the stored base URL in front, or "" when none is stored, which
        // leaves it relative; absolute URLs pass through. Example: "/img/a.jpg" becomes
        // "<base>/img/a.jpg".
        return if (s.startsWith("/")) (Prefs.baseUrl(ctx) ?: "") + s else s
    }

    fun locations(ctx: Context, q: String = ""): JSONObject {
        // q is encoded without trimming and left out when blank.
        val qs = if (q.isBlank()) "" else "?q=${java.net.URLEncoder.encode(q, "UTF-8")}"
        val req = Request.Builder().url("${base(ctx)}/api/locations$qs")
            .header("Authorization", auth(ctx)).get().build(); return call(ctx, req)
    }

    fun location(ctx: Context, sku: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/locations/${URLEncoder.encode(sku.trim(), "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build(); return call(ctx, req)
    }

    /**
     * A PUT request, which call() treats as a write; note is always sent, as "" when empty.
     */
    fun setLocation(ctx: Context, sku: String, zone: String, rack: String, level: String, note: String = ""): JSONObject {
        fun e(s: String): String = URLEncoder.encode(s, "UTF-8")
        val url = "${base(ctx)}/api/locations/${e(sku.trim())}?zone=${e(zone.trim())}&rack=${e(rack.trim())}&level=${e(level.trim())}&note=${e(note.trim())}"
        val req = Request.Builder().url(url).header("Authorization", auth(ctx))
            .put("".toRequestBody(JSON)).build(); return call(ctx, req)
    }

    fun deleteLocation(ctx: Context, sku: String, id: Int = 0): JSONObject {
        // The id is sent only when positive, so the default 0 sends none.
        val s = if (id > 0) "?id=$id" else ""
        val req = Request.Builder().url("${base(ctx)}/api/locations/${URLEncoder.encode(sku.trim(), "UTF-8")}$s")
            .header("Authorization", auth(ctx)).delete().build(); return call(ctx, req)
    }

    // ---- LOT / AMANA -----------------------------------------
    fun amana(ctx: Context, lot: String, awb: String, comanda: String, statie: String): JSONObject {
        // A blank lot is replaced by the literal "B0" before encoding.
        val req = Request.Builder()
            .url("${base(ctx)}/api/lot/${URLEncoder.encode(lot.ifBlank { "B0" }.trim(), "UTF-8")}/amana")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("awb", awb).put("comanda", comanda).put("statie", statie)
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /**
     * Each (comanda, awb) pair becomes an object in "perechi", in list order.
     */
    fun stareComenzi(ctx: Context, lot: String, perechi: List<Pair<String, String>>, etag: String?): JSONObject {
        val arr = JSONArray()
        for ((c, a) in perechi) arr.put(JSONObject().put("comanda", c).put("awb", a))
        val body = JSONObject().put("perechi", arr)
        // lot is sent only when it starts with "LOT-"; any other value is left out.
        if (lot.startsWith("LOT-")) body.put("lot", lot)
        // etag is added only when non-blank.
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
        // lent = !dry: a dry run uses clientScriere, and a real close uses clientScriereLent with
        // 120 s limits.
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
        // The station is a path segment with the %20 swap. lent=true, so this POST uses
        // clientScriereLent.
        val req = Request.Builder()
            .url("${base(ctx)}/api/lot-asteptare/${URLEncoder.encode(statie, "UTF-8").replace("+", "%20")}/claim")
            .header("Authorization", auth(ctx))
            .post("".toRequestBody(JSON)).build()
        // The lot claim may take long, hence the lent client.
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
    /**
     * Delegates to postJson with the full /api path.
     */
    fun prefSet(ctx: Context, corp: JSONObject): JSONObject = postJson(ctx, "/api/scan-pref", corp)

    // ---- Echipa (admin) -----------------------------------------------
    fun admin(ctx: Context): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/scan-admin")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /**
     * Returns a JSONArray through callArray, so 401 and 403 get its short fixed messages.
     */
    fun listUsers(ctx: Context): JSONArray {
        val req = Request.Builder().url("${base(ctx)}/api/auth/users")
            .header("Authorization", auth(ctx)).get().build()
        return callArray(ctx, req)
    }
    /**
     * Returns nothing; the reply is discarded, and only failures reach the caller.
     */
    fun createUser(ctx: Context, username: String, password: String, role: String, name: String,
                   title: String = "", scanner: List<String> = emptyList()) {
        val perms = JSONObject()
        // permissions is always sent. It holds "scanner" only when the list is non-empty,
        // otherwise it is {}.
        if (scanner.isNotEmpty()) perms.put("scanner", JSONArray(scanner))
        val body = JSONObject().put("username", username).put("password", password).put("role", role)
            .put("name", name).put("title", title).put("permissions", perms).toString()
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users")
            .header("Authorization", auth(ctx)).post(body.toRequestBody(JSON)).build())
    }
    fun updateUser(ctx: Context, id: Int, name: String? = null, title: String? = null,
                   role: String? = null, password: String? = null, scanner: List<String>? = null,
                   stations: List<String>? = null) {
        val b = JSONObject()
        // Each field is sent only when non-null, so null leaves it out, while an empty list is
        // sent as [].
        stations?.let { b.put("stations", JSONArray(it)) }   // null = nespecificata
        name?.let { b.put("name", it) }
        title?.let { b.put("title", it) }
        role?.let { b.put("role", it) }
        // password is sent only when non-blank.
        if (!password.isNullOrBlank()) b.put("password", password)
        // scanner replaces the whole permissions object with one holding just "scanner".
        scanner?.let { b.put("permissions", JSONObject().put("scanner", JSONArray(it))) }
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users/$id")
            .header("Authorization", auth(ctx))
            .put(b.toString().toRequestBody(JSON)).build())
    }
    fun deleteUser(ctx: Context, id: Int) {
        call(ctx, Request.Builder().url("${base(ctx)}/api/auth/users/$id")
            .header("Authorization", auth(ctx)).delete().build())
    }


    
    fun cancelReasons(ctx: Context): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/scan-cancel-reasons")
            .header("Authorization", auth(ctx)).get().build()
    )

    /**
     * restock goes into the body only when non-null; actiune defaults to "hold".
     */
    fun cancelAwb(ctx: Context, code: String, reason: String, note: String, apply: Boolean, actiune: String = "hold", restock: Boolean? = null): JSONObject {
        val js = JSONObject().put("reason", reason).put("note", note)
            .put("apply", apply).put("actiune", actiune).also { if (restock != null) it.put("restock", restock) }
        val req = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}/cancel")
            .header("Authorization", auth(ctx))
            .post(js.toString().toRequestBody(JSON)).build()
        // lent=true, so this POST uses clientScriereLent.
        return call(ctx, req, true)
    }

    fun regenAwb(ctx: Context, code: String, parcels: Int, reason: String, apply: Boolean, confirmare: String? = null): JSONObject {
        val js = JSONObject().put("parcels", parcels).put("reason", reason).put("apply", apply)
        // confirmare is sent only when apply is true; in preview mode it is dropped.
        if (apply && !confirmare.isNullOrBlank()) js.put("confirmare", confirmare)
        val req = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}/regen")
            .header("Authorization", auth(ctx))
            .post(js.toString().toRequestBody(JSON)).build()
        // lent=true, so the regen POST also uses clientScriereLent.
        return call(ctx, req, true)
    }

    // --- Imprimare la stație ---

    fun printStare(ctx: Context, statie: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/stare?statie=${enc(statie)}")
            .header("Authorization", auth(ctx)).get().build()
    )

    /**
     * lent=true on a GET selects clientLent.
     */
    fun printCoada(ctx: Context, statie: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/coada?statie=${enc(statie)}")
            .header("Authorization", auth(ctx)).get().build(),
        true
    )

    /** Trimite un lot la imprimare, cu antetul X-Op-Id. */
    fun printLot(ctx: Context, statie: String, cai: JSONArray?, cantitati: JSONArray?, asteptat: Int, titlu: String, opId: String): JSONObject {
        // statie, asteptat and titlu are always sent; cai and cantitati only when non-null.
        val js = JSONObject().put("statie", statie).put("asteptat", asteptat).put("titlu", titlu)
        if (cai != null) js.put("cai", cai)
        if (cantitati != null) js.put("cantitati", cantitati)
        // The caller's opId goes into X-Op-Id, so call() keeps it instead of generating one.
        val req = Request.Builder().url("${base(ctx)}/api/print-statie/lot")
            .header("Authorization", auth(ctx)).header("X-Op-Id", opId)
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /**
     * direct:true is always set here; comanda is added only when non-blank.
     */
    fun printReprintDirect(ctx: Context, statie: String, cod: String, comanda: String?, opId: String): JSONObject {
        val js = JSONObject().put("statie", statie).put("cod", cod).put("direct", true).also {
            if (!comanda.isNullOrBlank()) it.put("comanda", comanda)
        }
        val req = Request.Builder().url("${base(ctx)}/api/print-statie/reprint")
            .header("Authorization", auth(ctx)).header("X-Op-Id", opId)
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /**
     * proba doubles as lent, so a proba reprint uses clientScriereLent.
     */
    fun printReprint(ctx: Context, statie: String, cod: String, comanda: String?, proba: Boolean, opId: String? = null): JSONObject {
        val js = JSONObject().put("statie", statie).put("cod", cod).put("proba", proba).also {
            if (!comanda.isNullOrBlank()) it.put("comanda", comanda)
        }
        val rb = Request.Builder().url("${base(ctx)}/api/print-statie/reprint")
            .header("Authorization", auth(ctx))
        val req = rb.post(js.toString().toRequestBody(JSON))
        // header() changes the Builder in place, so its return value need not be kept. With a null
        // opId, call() supplies a fresh id.
        if (opId != null) req.header("X-Op-Id", opId)
        return call(ctx, req.build(), proba)
    }

    /**
     * lent=true on a GET selects clientLent.
     */
    fun printDupaSku(ctx: Context, statie: String, sku: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/dupa-sku?statie=${enc(statie)}&sku=${enc(sku)}")
            .header("Authorization", auth(ctx)).get().build(),
        true
    )

    fun printJob(ctx: Context, id: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/joburi/${enc(id)}")
            .header("Authorization", auth(ctx)).get().build()
    )

    /**
     * Sends "{}" as the body rather than an empty string.
     */
    fun printAnuleaza(ctx: Context, id: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/joburi/${enc(id)}/anuleaza")
            .header("Authorization", auth(ctx))
            .post("{}".toRequestBody(JSON)).build()
    )

    /**
     * stiu_ca_poate_dubla is always sent, together with the caller's opId.
     */
    fun printReincearca(ctx: Context, id: String, stiuCaPoateDubla: Boolean, opId: String): JSONObject {
        val js = JSONObject().put("stiu_ca_poate_dubla", stiuCaPoateDubla)
        val req = Request.Builder().url("${base(ctx)}/api/print-statie/joburi/${enc(id)}/reincearca")
            .header("Authorization", auth(ctx)).header("X-Op-Id", opId)
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun listCancelled(ctx: Context): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/scan-cancelled")
            .header("Authorization", auth(ctx)).get().build()
    )

    fun listRegen(ctx: Context): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/scan-regen")
            .header("Authorization", auth(ctx)).get().build()
    )

    /**
     * Registers an account by posting email, password and name as JSON.
     */
    fun signup(ctx: Context,    email: String, password: String, name: String): JSONObject {
        val js = JSONObject().put("email", email).put("password", password).put("name", name).toString()
        // signup and forgotPassword do not go through call(). They use clientScriere against the
        // base_url server and send no Authorization header.
        val resp = clientScriere.newCall(
            Request.Builder().url("${base(ctx)}/api/auth/signup")
                .post(js.toRequestBody(JSON)).build()
        ).execute()
        // The body is read and the response closed in finally, whether the read succeeds or
        // throws.
        val txt = try { resp.body?.string() ?: "" } finally { resp.close() }
        // The error text comes from "detail" when the body parses, otherwise "Eroare <code>".
        if (!resp.isSuccessful) {
            val det = runCatching { JSONObject(txt).optString("detail") }.getOrNull() ?: ""
            throw ApiException(resp.code, det.ifBlank { "Eroare ${resp.code}" })
        }
        // A blank successful body becomes {}; a non-JSON body throws JSONException to the caller.
        return if (txt.isBlank()) JSONObject() else JSONObject(txt)
    }

    fun approveUser(ctx: Context, id: Int, role: String) {
        val js = JSONObject().put("role", role).toString()
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/auth/users/$id/approve")
                .header("Authorization", auth(ctx))
                .post(js.toRequestBody(JSON)).build()
        )
    }

    /**
     * Same direct path as signup, but on error the body text is ignored and only the status is
     * reported.
     */
    fun forgotPassword(ctx: Context, email: String): JSONObject {
        val js = JSONObject().put("email", email).toString()
        val resp = clientScriere.newCall(
            Request.Builder().url("${base(ctx)}/api/auth/forgot-password")
                .post(js.toRequestBody(JSON)).build()
        ).execute()
        val txt = try { resp.body?.string() ?: "" } finally { resp.close() }
        // Any non-2xx reply becomes ApiException with "Eroare <code>".
        if (!resp.isSuccessful) throw ApiException(resp.code, "Eroare ${resp.code}")
        return if (txt.isBlank()) JSONObject() else JSONObject(txt)
    }

    // --- Punțar raft ---
    fun shelfGenerate(ctx: Context, name: String): JSONObject =
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/shelf-generate?name=${java.net.URLEncoder.encode(name.trim(), "UTF-8")}")
                .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        )

    /** URL-ul etichetei raftului. */
    fun shelfLabelUrl(ctx: Context, code: String): String =
        base(ctx) + "/api/shelf-label?code=" + java.net.URLEncoder.encode(code.trim(), "UTF-8")

    /**
     * Descarcă PDF-ul etichetei de la url, fără antet de auth. Refuză orice non-PDF.
     */
    fun labelPdf(ctx: Context, url: String): ByteArray {
        // Repeats the offline rule of retea(), since this download does not go through call().
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        try {
            // A plain GET to the URL as passed, on the base client.
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (!resp.isSuccessful) {
                    // String(bytes) decodes with the platform's default charset; a non-JSON body
                    // leaves the detail "".
                    val det = runCatching { JSONObject(String(bytes)).optString("detail") }.getOrNull() ?: ""
                    throw ApiException(resp.code, det.ifBlank { "Eroare ${resp.code}" })
                }
                // A reply shorter than 5 bytes, or one not starting with "%PDF-", is refused with
                // code 0 even on 2xx. Example: a 3-byte body is refused.
                if (bytes.size < 5 || String(bytes, 0, 5) != "%PDF-") throw ApiException(0, "răspuns fără PDF")
                return bytes
            }
        } catch (e: ApiException) { throw e }
          catch (e: Exception) {
              // Same exception mapping as retea(): only an IOException is reported to Breaker.
              if (e is IOException) Breaker.esec(ctx, e.javaClass.simpleName)
              throw ApiException(-1, Net.mesaj(ctx, e))
          }
    }

    fun shelfReassign(ctx: Context, oldCode: String, newCode: String): JSONObject =
        call(
            ctx,
            Request.Builder().url(
                "${base(ctx)}/api/shelf-reassign?old_code=${encodeShelfCode(oldCode.trim())}&new_code=${encodeShelfCode(newCode.trim())}"
            ).header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build()
        )

    /**
     * Encodes both shelf codes for shelfReassign after they are trimmed.
     */
    private fun encodeShelfCode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    fun shelfHistory(ctx: Context, code: String): JSONObject =
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/shelf-history?code=${java.net.URLEncoder.encode(code.trim(), "UTF-8")}")
                .header("Authorization", auth(ctx)).get().build()
        )

    // --- Punțar efort muncă ---

    fun productPicks(ctx: Context, sku: String): JSONObject =
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/product-picks?sku=${java.net.URLEncoder.encode(sku.trim(), "UTF-8")}")
                .header("Authorization", auth(ctx)).get().build()
        )

    fun laborAccess(ctx: Context): JSONObject =
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/labor/access")
                .header("Authorization", auth(ctx)).get().build()
        )


    // ── Pontaj zilier ──────
    fun laborConfig(ctx: Context, luna: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/config?month=${java.net.URLEncoder.encode(luna, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    fun laborDay(ctx: Context, zi: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/day?date=${java.net.URLEncoder.encode(zi, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * date, parcels, note, employees and workers are always sent; the two arrays go as given.
     */
    fun laborDaySave(ctx: Context, zi: String, colete: Int, nota: String,
                     angajati: org.json.JSONArray, zilieri: org.json.JSONArray,
                     tarifSambata: Double? = null): JSONObject {
        val j = JSONObject().put("date", zi).put("parcels", colete)
            .put("note", nota).put("employees", angajati).put("workers", zilieri)
        // Tariful de sâmbătă se trimite doar dacă e dat
        if (tarifSambata != null) j.put("sat_rate", tarifSambata)
        return call(ctx, Request.Builder().url("${base(ctx)}/api/labor/day")
            .header("Authorization", auth(ctx))
            .post(j.toString().toRequestBody(JSON)).build())
    }

    fun laborHistory(ctx: Context, zile: Int = 45): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/labor/history?days=$zile")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * salariuBrut defaults to -1.0, which keeps salary_gross out of the query, while any value
     * from 0.0 up is sent. Example: -1.0 is omitted and 0.0 sends "&salary_gross=0.0". active and
     * set_salary are written as 1 or 0.
     */
    fun laborEmployee(ctx: Context, id: Int = 0, nume: String = "", salariu: Double = 0.0,
                      salariuBrut: Double = -1.0,
                      activ: Boolean = true, dinLuna: String = "",
                      scrieBani: Boolean = true): JSONObject {
        // Local encoder; valid_from and name are encoded, while the numeric fields go in raw.
        fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/employee?id=$id&name=${enc(nume)}&salary=$salariu" +
                 "&active=${if (activ) 1 else 0}&valid_from=${enc(dinLuna)}&set_salary=${if (scrieBani) 1 else 0}" +
                 if (salariuBrut >= 0) "&salary_gross=$salariuBrut" else "")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    /**
     * Same shape as laborEmployee, with rate and set_rate instead of salary fields and no gross
     * value.
     */
    fun laborWorker(ctx: Context, id: Int = 0, nume: String = "", tarif: Double = 0.0,
                    activ: Boolean = true, dinData: String = "",
                    scrieBani: Boolean = true): JSONObject {
        fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/worker?id=$id&name=${enc(nume)}&rate=$tarif" +
                 "&active=${if (activ) 1 else 0}&valid_from=${enc(dinData)}&set_rate=${if (scrieBani) 1 else 0}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    /**
     * month is encoded and work_days goes in raw.
     */
    fun laborMonth(ctx: Context, luna: String, zile: Int): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/month?month=${java.net.URLEncoder.encode(luna, "UTF-8")}&work_days=$zile")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    /**
     * apply is written as 1 or 0.
     */
    fun laborRecalc(ctx: Context, luna: String, aplica: Boolean): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/recalc?month=${java.net.URLEncoder.encode(luna, "UTF-8")}&apply=${if (aplica) 1 else 0}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    /**
     * tarif uses Double toString, so 120.0 becomes "120.0".
     */
    fun laborSaturdayRate(ctx: Context, tarif: Double): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/labor/settings?saturday_rate=$tarif")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    // ── Surse de sunet ────────────

    /** Trimite serverului un link ca sursă de sunet. */
    fun sursaDinLink(ctx: Context, url: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-source")
                .header("Authorization", auth(ctx))
                .post(JSONObject().put("url", url).toString().toRequestBody(JSON)).build(),
            true)

    /** Urcă fişierul pe server ca sursă de sunet. */
    fun sursaDinFisier(ctx: Context, f: File, nume: String): JSONObject {
        // The multipart part is named "fisier", but its file name comes from nume, not from the
        // File.
        val corp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fisier", nume,
                f.asRequestBody("application/octet-stream".toMediaType())).build()
        // lent=true on a POST, so the upload uses clientScriereLent.
        return call(ctx, Request.Builder().url("${base(ctx)}/api/sound-source-upload")
            .header("Authorization", auth(ctx)).post(corp).build(), true)
    }

    /** Cere serverului starea sursei. */
    fun sursaStare(ctx: Context, id: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/sound-source/${java.net.URLEncoder.encode(id, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build(), true)

    /** Descarcă audio-ul sursei într-un fişier lângă ţintă, apoi îl redenumeşte:
     *  dacă pică descărcarea, ţinta rămâne neatinsă. */
    fun sursaAudio(ctx: Context, id: String, tinta: File): Boolean {
        // Repeats the offline rule for this direct download.
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        return try {
            // auth(ctx) and base(ctx) throw ApiException here, and the catch below passes it on
            // unchanged.
            val r = Request.Builder()
                .url("${base(ctx)}/api/sound-source/${java.net.URLEncoder.encode(id, "UTF-8")}/audio.mp3")
                .header("Authorization", auth(ctx)).get().build()
            // A non-2xx reply returns false from sursaAudio itself (a non-local return out of
            // use{}). The response is closed, tinta is left untouched and Breaker is not told.
            clientLent.newCall(r).execute().use { resp ->
                if (!resp.isSuccessful) return false
                // Temporary file next to the target, with ".nou" appended; outputStream()
                // overwrites any earlier file of that name.
                val tmp = File(tinta.absolutePath + ".nou")
                // use{} closes both streams even if the copy fails.
                resp.body?.byteStream()?.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                // Success needs a non-empty temporary file and a successful rename.
                if (tmp.length() > 0 && tmp.renameTo(tinta)) {
                    true
                } else {
                    // An empty download or a failed rename deletes the temporary file, and the
                    // function returns false with tinta keeping its old content.
                    tmp.delete()
                    false
                }
            }
        } catch (e: ApiException) { throw e }
        catch (e: Exception) { if (e is java.io.IOException) Breaker.esec(ctx, e.javaClass.simpleName); throw ApiException(-1, Net.mesaj(ctx, e)) }
    }

    /** Lista surselor de sunet de pe server. */
    fun surseAduse(ctx: Context): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-sources")
            .header("Authorization", auth(ctx)).get().build())

    /** Trimite linia de taiere (secunde de inceput/durata). */
    fun sursaTaie(ctx: Context, id: String, cheie: String,
                  start: Double, durata: Double, global: Boolean,
                  nume: String = ""): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/sound-source-cut")
                .header("Authorization", auth(ctx))
                .post(JSONObject().put("id", id).put("cheie", cheie)
                    .put("start", start).put("durata", durata)
                    .put("global", global).put("nume", nume)
                    .toString().toRequestBody(JSON)).build(),
            true)

    // ── Parfum ──────────────
    private fun postJson(ctx: Context, cale: String, corp: JSONObject): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + cale)
            .header("Authorization", auth(ctx))
            .post(corp.toString().toRequestBody(JSON)).build())

    /**
     * Prepends /api/parfum, so callers pass only the rest of the path, query included.
     */
    private fun parfumGet(ctx: Context, cale: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/parfum$cale")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * Trims before encoding; used for query values in the parfum calls.
     */
    private fun encTrim(v: String): String = URLEncoder.encode(v.trim(), "UTF-8")

    /**
     * Validates with codDeTrimis (trim and refuse JSON), encodes, then swaps '+' for %20 because
     * the value is a path segment.
     */
    private fun segment(cod: String): String =
        URLEncoder.encode(codDeTrimis(cod), "UTF-8").replace("+", "%20")

    /**
     * Mutates and returns the same object, adding statie only when non-blank.
     */
    private fun cuStatie(corp: JSONObject, statie: String?): JSONObject {
        if (!statie.isNullOrBlank()) corp.put("statie", statie)
        return corp
    }

    fun parfumLocatii(ctx: Context, tip: String? = null): JSONObject =
        parfumGet(ctx, "/locatii" + if (tip.isNullOrBlank()) "" else "?tip=${encTrim(tip)}")

    /**
     * nume is trimmed and added only when non-blank. The postJson paths spell out /api/parfum
     * because postJson adds only the base URL.
     */
    fun parfumLocatieNoua(ctx: Context, tip: String, cid: String, statie: String? = null, nume: String? = null): JSONObject {
        val corp = JSONObject().put("tip", tip).put("cid", cid)
        if (!nume.isNullOrBlank()) corp.put("nume", nume.trim())
        // statie is merged into the body last.
        return postJson(ctx, "/api/parfum/locatie", cuStatie(corp, statie))
    }


    // ==========================================================
    //  Modul PARFUMURI — /api/parfum/*
    // ==========================================================

    // lookup pe /api/parfum (GET)
    fun parfumLocatie(ctx: Context, cod: String) = parfumGet(ctx, "/locatie/${segment(cod)}")
    fun parfumCutie(ctx: Context, cod: String) = parfumGet(ctx, "/cutie/${segment(cod)}")
    fun parfumCatalog(ctx: Context) = parfumGet(ctx, "/catalog")

    fun parfumAdaugaCutie(ctx: Context, corp: JSONObject) = postJson(ctx, "/api/parfum/cutie", corp)

    /**
     * in_cod is trimmed; the box code goes through segment() into the path.
     */
    fun parfumMuta(ctx: Context, cod: String, inCod: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/muta",
            cuStatie(JSONObject().put("in_cod", inCod.trim()).put("cid", cid), statie))
    }

    fun parfumMutaTot(
        ctx: Context,
        dinCod: String,
        inCod: String,
        cid: String,
        statie: String? = null,
        brand: String? = null,
        parfum: String? = null,
    ): JSONObject {
        // din_cod and in_cod are trimmed. brand is sent as given and parfum trimmed, each only
        // when non-blank.
        val b = JSONObject().put("din_cod", dinCod.trim()).put("in_cod", inCod.trim()).put("cid", cid)
        if (!brand.isNullOrBlank()) b.put("brand", brand)
        if (!parfum.isNullOrBlank()) b.put("parfum", parfum.trim())
        return postJson(ctx, "/api/parfum/muta-tot", cuStatie(b, statie))
    }

    /**
     * motiv is trimmed and added only when non-blank.
     */
    fun parfumGoleste(ctx: Context, cod: String, motiv: String?, cid: String, statie: String? = null): JSONObject {
        val b = JSONObject().put("cid", cid)
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/locatie/${segment(cod)}/goleste", cuStatie(b, statie))
    }

    fun parfumScoate(ctx: Context, cod: String, motiv: String?, cid: String, statie: String? = null): JSONObject {
        val b = JSONObject().put("cid", cid)
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/scoate", cuStatie(b, statie))
    }

    /**
     * n goes into the body as given.
     */
    fun parfumScoateFlacoane(
        ctx: Context, cod: String, n: Int,
        motiv: String?, cid: String, statie: String? = null,
    ): JSONObject {
        val b = JSONObject().put("n", n).put("cid", cid)
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/scoate-flacoane", cuStatie(b, statie))
    }

    fun parfumCorecteaza(
        ctx: Context, cod: String, campuri: JSONObject, motiv: String, cid: String, statie: String? = null,
    ): JSONObject {
        // campuri is copied through its JSON text, so adding motiv and cid leaves the caller's
        // object unchanged; a same-named key in campuri is overwritten.
        val b = JSONObject(campuri.toString()).put("motiv", motiv.trim()).put("cid", cid)
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/corecteaza", cuStatie(b, statie))
    }

    fun parfumAnuleaza(ctx: Context, cod: String, motiv: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/anuleaza",
            cuStatie(JSONObject().put("motiv", motiv.trim()).put("cid", cid), statie))
    }

    /**
     * fifo defaults to true, which adds "&fifo=1"; brand is added only when non-blank.
     */
    fun parfumCauta(ctx: Context, parfum: String, brand: String? = null, fifo: Boolean = true): JSONObject {
        val q = "/cauta?parfum=${encTrim(parfum)}" +
            (if (!brand.isNullOrBlank()) "&brand=${encTrim(brand)}" else "") +
            (if (fifo) "&fifo=1" else "")
        return parfumGet(ctx, q)
    }

    /**
     * The pallet code goes in the path and the trimmed shelf in the body.
     */
    fun parfumPeRaft(ctx: Context, palet: String, raft: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/locatie/${segment(palet)}/pe-raft",
            cuStatie(JSONObject().put("raft", raft.trim()).put("cid", cid), statie))
    }

    fun parfumRedenumeste(ctx: Context, cod: String, nume: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/locatie/${segment(cod)}/redenumeste",
            cuStatie(JSONObject().put("nume", nume.trim()).put("cid", cid), statie))
    }

    fun parfumStergeLocatie(ctx: Context, cod: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/locatie/${segment(cod)}/sterge",
            cuStatie(JSONObject().put("cid", cid), statie))
    }

    fun parfumIstoric(
        ctx: Context,
        locatie: String? = null,
        cutie: String? = null,
        parfum: String? = null,
        brand: String? = null,
        user: String? = null,
        actiune: String? = null,
        deLa: String? = null,
        panaLa: String? = null,
        limit: Int = 50,
        offset: Int = 0,
    ): JSONObject {
        // limit and offset are always present.
        val sb = StringBuilder("/istoric?limit=$limit&offset=$offset")
        // Each filter is added only when non-blank, trimmed and encoded, in this fixed order.
        // Example: parfum=" x " with everything else null gives
        // "/istoric?limit=50&offset=0&parfum=x".
        listOf(
            "locatie" to locatie, "cutie" to cutie, "parfum" to parfum, "brand" to brand,
            "user" to user, "actiune" to actiune, "de_la" to deLa, "pana_la" to panaLa,
        ).forEach { (k, v) -> if (!v.isNullOrBlank()) sb.append("&$k=${encTrim(v)}") }
        return parfumGet(ctx, sb.toString())
    }

    // ==========================================================
    //  Modul ALERTA-RAFT — /api/alerta-raft/*
    // ==========================================================

    /** Coada alertelor pentru statie; recente adauga &recente=1. */
    fun alertaCoada(ctx: Context, statie: String, recente: Boolean = false): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/coada?statie=" +
            java.net.URLEncoder.encode(statie, "UTF-8") + if (recente) "&recente=1" else "")
            .header("Authorization", auth(ctx)).get().build())

    /** Starea curenta pentru statie. */
    fun alertaStare(ctx: Context, statie: String): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/stare?statie=" +
            java.net.URLEncoder.encode(statie, "UTF-8"))
            .header("Authorization", auth(ctx)).get().build())

    /**
     * Cerere creare alerta. client_id din corp (sau un id nou, daca lipseste) merge in X-Op-Id.
     */
    fun alertaCere(ctx: Context, corp: JSONObject): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft")
            .header("Authorization", auth(ctx))
            .header("X-Op-Id", corp.optString("client_id").ifBlank { opNou() })
            .post(corp.toString().toRequestBody(JSON)).build())

    /** "Cere scan" pentru codul dat; op merge in X-Op-Id si ca client_id. */
    fun alertaCereScan(ctx: Context, statie: String, cod: String, urgent: Boolean, op: String): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/cere-scan")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(JSONObject().put("statie", statie).put("cod", cod.trim()).put("urgent", urgent)
                .put("client_id", op).toString().toRequestBody(JSON)).build())

    /** Aprobare alerta; pentru se trimite doar daca nu e gol. */
    fun alertaAproba(ctx: Context, id: Int, cutii: Int, op: String, pentru: String = ""): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/$id/aproba")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(JSONObject().put("cutii", cutii).let { if (pentru.isNotBlank()) it.put("pentru", pentru) else it }
                .toString().toRequestBody(JSON)).build())

    /**
     * Marcheaza statia ca disponibila sau nu.
     */
    fun alertaDisponibil(ctx: Context, statie: String, da: Boolean): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/disponibil")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("statie", statie).put("disponibil", da).toString()
                .toRequestBody(JSON)).build())

    /** Lista helperilor din statie. */
    fun alertaHelperi(ctx: Context, statie: String): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/helperi?statie=" +
            java.net.URLEncoder.encode(statie, "UTF-8"))
            .header("Authorization", auth(ctx)).get().build())

    /**
     * Cauta aroma pentru codul scanat q in statie.
     */
    fun alertaAroma(ctx: Context, statie: String, q: String): JSONObject =
        call(ctx, Request.Builder().url(base(ctx) + "/api/alerta-raft/aroma?statie=" +
            java.net.URLEncoder.encode(statie, "UTF-8") + "&q=" + java.net.URLEncoder.encode(q.trim(), "UTF-8"))
            .header("Authorization", auth(ctx)).get().build())

    /** Rezolva o alerta dupa cod, pe statia data. */
    fun alertaRezolva(ctx: Context, statie: String, cod: String): JSONObject {
        // Sent as GET, so call() adds no X-Op-Id and uses the base client.
        val url = "${base(ctx)}/api/alerta-raft/rezolva?statie=${enc(statie)}&cod=${enc(cod.trim())}"
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Cautare pe statie, optional filtrata dupa brand si ml. */
    fun alertaCauta(ctx: Context, statie: String, q: String, brand: String, ml: Int): JSONObject {
        // brand is added only when non-blank and ml only when positive.
        val url = "${base(ctx)}/api/alerta-raft/cauta?statie=${enc(statie)}&q=${enc(q.trim())}" +
            (if (brand.isBlank()) "" else "&brand=${enc(brand)}") +
            (if (ml > 0) "&ml=$ml" else "")
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /**
     * Trimite un lot de randuri; [lotId] merge si ca x-op-id. [pentru] si [preiau] intra in
     * corp doar cand sunt setate.
     */
    fun alertaLot(ctx: Context, statie: String, lotId: String, randuri: JSONArray,
                  pentru: String = "", preiau: Boolean = false): JSONObject {
        // The header name is lower case. Header lookups ignore case, so call() sees it and keeps
        // lotId instead of generating a new id.
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/lot")
            .header("Authorization", auth(ctx))
            .header("x-op-id", lotId)
            .post(JSONObject().put("statie", statie).put("lot_id", lotId).put("randuri", randuri)
                .apply { if (pentru.isNotBlank()) put("pentru", pentru) }
                .apply { if (preiau) put("preiau", true) }
                .toString().toRequestBody(JSON)).build()
        // lent=true, so this POST uses clientScriereLent.
        return call(ctx, req, true)
    }

    /**
     * Cerere de etichete. [op] se trimite ca X-Op-Id si ca client_id.
     */
    fun alertaEtichete(ctx: Context, statie: String, cheie: String, buc: Int, urgent: Boolean, op: String): JSONObject {
        // client_id in the body and the X-Op-Id header carry the same op.
        val corp = JSONObject().put("statie", statie).put("cheie", cheie)
            .put("buc", buc).put("urgent", urgent).put("client_id", op).toString()
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/etichete")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(corp.toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Helperul isi ia culoarul; [forteaza] se trimite doar cand e true. */
    fun alertaIau(ctx: Context, statie: String, culoar: String, forteaza: Boolean = false): JSONObject {
        // forteaza is added only when true.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/iau")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("statie", statie).put("culoar", culoar)
                .apply { if (forteaza) put("forteaza", true) }
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Helperul elibereaza culoarul. */
    fun alertaEliberez(ctx: Context, statie: String, culoar: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/eliberez")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("statie", statie).put("culoar", culoar).toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Cauta conturi dupa [q]. */
    fun helperiConturi(ctx: Context, q: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/admin/conturi?q=${enc(q)}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Helperii statiei. */
    fun helperiAdmin(ctx: Context, statie: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/admin/helperi?statie=${enc(statie)}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Adauga un helper la statie. */
    fun helperAdauga(ctx: Context, statie: String, user: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/admin/helperi")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("statie", statie).put("user", user).toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun helperScoate(ctx: Context, statie: String, user: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/admin/helperi?statie=${enc(statie)}&user=${enc(user)}")
            .header("Authorization", auth(ctx)).delete().build()
        return call(ctx, req)
    }

    /**
     * Trimite [actiune] pe alerta [id]. Campurile optionale intra in corp doar cand sunt
     * setate. [op] se trimite ca X-Op-Id; gol inseamna o cheie noua.
     */
    fun alertaActiune(ctx: Context, id: Int, actiune: String, locatie: String = "",
                      nematurat: Boolean = false,
                      cutii: List<String> = emptyList(),
                      cate: Int = 0,
                      op: String = ""): JSONObject {
        // The body holds only the fields that are set; with all defaults it is {}.
        val corp = JSONObject()
        if (locatie.isNotBlank()) corp.put("locatie", locatie)
        if (nematurat) corp.put("confirm_nematurat", true)
        if (cutii.isNotEmpty()) corp.put("cutii", JSONArray(cutii))
        if (cate > 0) corp.put("cate", cate)
        // actiune becomes a raw path segment after the id, and a blank op becomes a fresh id.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/$id/$actiune")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op.ifBlank { opNou() })
            .post(corp.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Anuleaza luarea alertei [id]. */
    fun alertaAnuleazaLuat(ctx: Context, id: Int, op: String): JSONObject {
        // Sends "{}" as the body, with the caller's op as X-Op-Id.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/$id/anuleaza-luat")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post("{}".toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Setarile statiei (admin): ro_alert. */
    fun alertaSetari(ctx: Context, statie: String, roAlert: Boolean): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/admin/setari")
            .header("Authorization", auth(ctx))
            .post(JSONObject().put("statie", statie).put("ro_alert", roAlert).toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Locatiile alertei [id]. */
    fun alertaLocatii(ctx: Context, id: Int): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/$id/locatii")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Verifica un cod de cutie pe alerta [id]. */
    fun alertaVerificaCutie(ctx: Context, id: Int, cod: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/$id/verifica-cutie?cod=${URLEncoder.encode(cod, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Scanarea unei cutii pe statie; [proba] se trimite doar cand e true. */
    fun alertaScanCutie(ctx: Context, statie: String, cod: String, confirmNematurat: Boolean,
                        op: String, proba: Boolean = false): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/scan-cutie")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(JSONObject().put("statie", statie).put("cod", cod)
                .put("confirm_nematurat", confirmNematurat)
                .apply { if (proba) put("proba", true) }.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Cutiile presupuse pentru [cod]. */
    fun alertaPresupuse(ctx: Context, cod: String): JSONObject {
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/presupuse?cod=${URLEncoder.encode(cod, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Inlocuieste cutia presupusa cu cea reala. */
    fun alertaSchimba(ctx: Context, presupusa: String, reala: String, op: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/schimba")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(JSONObject().put("presupusa", presupusa).put("reala", reala).toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Marcheaza alerta [id] ca negasita; [locatie] intra in corp doar cand nu e goala. */
    fun alertaNegasit(ctx: Context, id: Int, locatie: String = ""): JSONObject {
        // The body is {} when locatie is blank.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/$id/negasit")
            .header("Authorization", auth(ctx))
            .post((if (locatie.isBlank()) JSONObject() else JSONObject().put("locatie", locatie))
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Alertele facute pe statie, filtrate optional dupa zi, helper sau toata statia. */
    fun alertaFacute(ctx: Context, statie: String, zi: String, helper: String, toataStatia: Boolean): JSONObject {
        // zi, helper and toata_statia are added only when set; statie is always sent.
        val url = "${base(ctx)}/api/alerta-raft/facute?statie=${enc(statie)}" +
            (if (zi.isBlank()) "" else "&zi=${enc(zi)}") +
            (if (helper.isBlank()) "" else "&helper=${enc(helper)}") +
            (if (toataStatia) "&toata_statia=1" else "")
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /**
     * cale already carries its own query string, encoded by the caller.
     */
    private fun eticheteGet(ctx: Context, cale: String): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/etichete/$cale")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Optiunile de etichete ale statiei. */
    fun eticheteOptiuni(ctx: Context, statie: String): JSONObject =
        eticheteGet(ctx, "optiuni?statie=${enc(statie)}")

    /** Aromele pentru brand si design, filtrate dupa [q]. */
    fun eticheteArome(ctx: Context, statie: String, brand: String, design: String, q: String): JSONObject =
        eticheteGet(ctx, "arome?statie=${enc(statie)}&brand=${enc(brand)}&design=${enc(design)}&q=${enc(q)}")

    /** Precompletarea etichetei dupa variantId, sku, barcode sau number. */
    fun etichetePrecompletare(ctx: Context, statie: String, brand: String, variantId: String,
                              sku: String, barcode: String, number: String): JSONObject =
        eticheteGet(ctx, "precompletare?statie=${enc(statie)}&brand=${enc(brand)}" +
            "&variantId=${enc(variantId)}&sku=${enc(sku)}&barcode=${enc(barcode)}&number=${enc(number)}")

    /** Proba unei liste de etichete. */
    fun eticheteProba(ctx: Context, corp: JSONObject): JSONObject {
        val req = Request.Builder().url("${base(ctx)}/api/etichete/lista/proba")
            .header("Authorization", auth(ctx))
            .post(corp.toString().toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    /**
     * Trimite lista de etichete de tipul [tip]. [pentru] se adauga in corp doar pentru
     * "cere-helper".
     */
    fun eticheteTrimite(ctx: Context, tip: String, corp: JSONObject, op: String, pentru: String = ""): JSONObject {
        // pentru is added only for tip "cere-helper" with a non-blank value. The body is then
        // copied, so the caller's corp stays unchanged. Example: tip "alt" sends corp as is.
        val finalCorp = if (pentru.isBlank() || tip != "cere-helper") corp
            else JSONObject(corp.toString()).put("pentru", pentru)
        val req = Request.Builder().url("${base(ctx)}/api/etichete/lista/$tip")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(finalCorp.toString().toRequestBody(JSON)).build()
        // lent=true, so this POST uses clientScriereLent, with the caller's op as X-Op-Id.
        return call(ctx, req, true)
    }

}
