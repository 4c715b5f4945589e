package ro.norleza.awbscanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID

object Api {

    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private const val SCAN_CALL_TIMEOUT_S = 8L

    @Volatile private var setariCache: JSONObject? = null
    @Volatile private var setariLa = 0L

    internal val client: OkHttpClient by lazy { buildClient() }
    internal val clientLent: OkHttpClient by lazy { buildClientLent() }
    private val clientScan: OkHttpClient by lazy { buildClientScan() }
    private val clientScriere: OkHttpClient by lazy { buildClientScriere() }
    private val clientScriereLent: OkHttpClient by lazy { buildClientScriereLent() }
    private val clientSonda: OkHttpClient by lazy { buildClientSonda() }
    internal val versiune: String by lazy { buildVersiune() }

    fun login(ctx: Context, baseUrl: String, user: String, pass: String) {
        retea(ctx) {
            val corp = JSONObject().put("username", user).put("password", pass).toString()
            val req = Request.Builder()
                .url(baseUrl.trimEnd(*charArrayOf()) + "/api/auth/login")
                .post(corp.toRequestBody(JSON))
                .build()
            client.newCall(req).execute().use { resp ->
                stareServer(ctx, resp.code)
                val txt = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    val detail = runCatching { JSONObject(txt).optString("detail") }.getOrNull().orEmpty()
                    throw ApiException(resp.code, detail.ifBlank { "Autentificare esuata (${resp.code})" })
                }
                val o = JSONObject(txt)
                val token = o.optString("access_token")
                if (token.isBlank()) throw ApiException(resp.code, "Raspuns fara token")
                Prefs.save(
                    ctx,
                    baseUrl.trimEnd(*charArrayOf()),
                    token,
                    o.optString("role", "user"),
                    user,
                    o.optString("name", user),
                    o.optString("title", "")
                )
                Personal.sincronizeaza(ctx) { }
            }
        }
    }

    fun opNou(): String = UUID.randomUUID().toString()

    private fun base(ctx: Context) =
        Prefs.baseUrl(ctx) ?: throw ApiException(0, "Neconfigurat")

    private fun auth(ctx: Context) =
        "Bearer " + (Prefs.token(ctx) ?: throw ApiException(401, "Nu esti logat"))

    private inline fun <T> retea(ctx: Context, bloc: () -> T): T {
        if (!Net.online(ctx)) { Breaker.esec(ctx, ""); throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile") }
        try {
            return bloc()
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            if (e is IOException) Breaker.esec(ctx, e.javaClass.simpleName)
            throw ApiException(-1, Net.mesaj(ctx, e))
        }
    }

    private fun stareServer(ctx: Context, cod: Int) {
        if (cod == 502 || cod == 504) Breaker.esec(ctx, "HTTP $cod") else Breaker.succes(ctx)
    }

    private fun anuntaModTest(ctx: Context, d: JSONObject) {
        if (!d.optBoolean("test_mode")) return
        Handler(Looper.getMainLooper()).post {
            runCatching {
                Toast.makeText(ctx, "MOD TEST — nu s-a scris nimic", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun call(ctx: Context, req: Request, lent: Boolean = false, scan: Boolean = false): JSONObject =
        retea(ctx) {
            val scriere = req.method != "GET" && req.method != "HEAD"
            // Write requests get an operation id unless one is already set.
            val conImpId = if (scriere && req.header("") == null)
                req.newBuilder().header("", opNou()).build() else req
            val cli = if (lent) { if (scriere) clientScriereLent else clientLent }
                      else { if (scriere) clientScriere else if (scan) clientScan else client }
            cli.newCall(conImpId).execute().use { resp ->
                stareServer(ctx, resp.code)
                val txt = resp.body?.string() ?: ""
                when {
                    resp.isSuccessful -> { val o = if (txt.isBlank()) JSONObject() else JSONObject(txt); anuntaModTest(ctx, o); o }
                    resp.code == 401 -> throw ApiException(401, "Sesiune expirata — logheaza-te din nou")
                    resp.code == 403 -> {
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        throw ApiException(403, body?.optString("detail").orEmpty().ifBlank { "Acces interzis (doar admin)" }, body)
                    }
                    resp.code == 404 -> {
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        throw ApiException(404, body?.optString("detail").orEmpty().ifBlank { "AWB negasit in xConnector sau Trendyol" }, body)
                    }
                    else -> {
                        val body = runCatching { JSONObject(txt) }.getOrNull()
                        throw ApiException(resp.code, body?.optString("detail").orEmpty().ifBlank { "Eroare ${resp.code}" }, body)
                    }
                }
            }
        }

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

    fun scan(ctx: Context, code: String, cuBreaker: Boolean = false): JSONObject {
        val url = base(ctx) + "/api/scan/" + URLEncoder.encode(codDeTrimis(code), "UTF-8")
        if (cuBreaker && Breaker.deschis())
            throw ApiException(-1, if (Net.online(ctx)) "Offline · serverul nu răspunde" else "Fără internet — pornește Wi-Fi sau datele mobile")
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req, scan = true)
    }

    fun sonda(ctx: Context): Boolean {
        if (!Net.online(ctx)) return false
        val url = Prefs.baseUrl(ctx) ?: return false
        val b = Request.Builder().url("$url/api/scan-health").get()
        Prefs.token(ctx)?.let { b.header("Authorization", "Bearer $it") }
        return runCatching {
            clientSonda.newCall(b.build()).execute().use { it.code < 500 }
        }.getOrDefault(false)
    }

}
