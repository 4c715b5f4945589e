package ro.norleza.awbscanner

import android.content.Context

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * code is the HTTP status, -1 for no network or a transport error, and 0 for a non-PDF reply
     * in labelPdf.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    private val JSON = "application/json; charset=utf-8".toMediaType()
    
    fun cancelReasons(ctx: Context): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/scan-cancel-reasons")
            .header("Authorization", auth(ctx)).get().build()
    )

    fun cancelAwb(ctx: Context, code: String, reason: String, note: String, apply: Boolean, actiune: String = "hold", restock: Boolean? = null): JSONObject {
        val js = JSONObject().put("reason", reason).put("note", note)
            .put("apply", apply).put("actiune", actiune).also { if (restock != null) it.put("restock", restock) }
        val req = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}/cancel")
            .header("Authorization", auth(ctx))
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    fun regenAwb(ctx: Context, code: String, parcels: Int, reason: String, apply: Boolean, confirmare: String? = null): JSONObject {
        val js = JSONObject().put("parcels", parcels).put("reason", reason).put("apply", apply)
        // confirmare is sent only with apply=true and a non-blank value. Otherwise the key is left
        // out.
        if (apply && !confirmare.isNullOrBlank()) js.put("confirmare", confirmare)
        val req = Request.Builder()
            .url("${base(ctx)}/api/scan/${java.net.URLEncoder.encode(code.trim(), "UTF-8")}/regen")
            .header("Authorization", auth(ctx))
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    // --- Imprimare la stație ---

    fun printStare(ctx: Context, statie: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/stare?statie=${enc(statie)}")
            .header("Authorization", auth(ctx)).get().build()
    )

    fun printCoada(ctx: Context, statie: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/coada?statie=${enc(statie)}")
            .header("Authorization", auth(ctx)).get().build(),
        true
    )

    /** Trimite un lot la imprimare, cu antetul X-Op-Id. */
    fun printLot(ctx: Context, statie: String, cai: JSONArray?, cantitati: JSONArray?, asteptat: Int, titlu: String, opId: String): JSONObject {
        val js = JSONObject().put("statie", statie).put("asteptat", asteptat).put("titlu", titlu)
        // cai and cantitati are each optional, and a null value leaves its key out.
        if (cai != null) js.put("cai", cai)
        if (cantitati != null) js.put("cantitati", cantitati)
        val req = Request.Builder().url("${base(ctx)}/api/print-statie/lot")
            .header("Authorization", auth(ctx)).header("X-Op-Id", opId)
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun printReprintDirect(ctx: Context, statie: String, cod: String, comanda: String?, opId: String): JSONObject {
        // direct is always true on this path. comanda is left out when null or blank.
        val js = JSONObject().put("statie", statie).put("cod", cod).put("direct", true).also {
            if (!comanda.isNullOrBlank()) it.put("comanda", comanda)
        }
        val req = Request.Builder().url("${base(ctx)}/api/print-statie/reprint")
            .header("Authorization", auth(ctx)).header("X-Op-Id", opId)
            .post(js.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    fun printReprint(ctx: Context, statie: String, cod: String, comanda: String?, proba: Boolean, opId: String? = null): JSONObject {
        val js = JSONObject().put("statie", statie).put("cod", cod).put("proba", proba).also {
            if (!comanda.isNullOrBlank()) it.put("comanda", comanda)
        }
        val rb = Request.Builder().url("${base(ctx)}/api/print-statie/reprint")
            .header("Authorization", auth(ctx))
        val req = rb.post(js.toString().toRequestBody(JSON))
        // X-Op-Id is optional here. printLot, printReprintDirect and printReincearca always send
        // it.
        if (opId != null) req.header("X-Op-Id", opId)
        return call(ctx, req.build(), proba)
    }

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
     * The POST carries an empty JSON object because the builder's post() needs a body.
     */
    fun printAnuleaza(ctx: Context, id: String): JSONObject = call(
        ctx,
        Request.Builder().url("${base(ctx)}/api/print-statie/joburi/${enc(id)}/anuleaza")
            .header("Authorization", auth(ctx))
            .post("{}".toRequestBody(JSON)).build()
    )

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

    fun signup(ctx: Context,    email: String, password: String, name: String): JSONObject {
        val js = JSONObject().put("email", email).put("password", password).put("name", name).toString()
        // signup and forgotPassword do not go through call(). They use clientScriere against a
        // fixed host and send no Authorization header.
        val resp = clientScriere.newCall(
            Request.Builder().url("https://scripts.company.example/api/auth/signup")
                .post(js.toRequestBody(JSON)).build()
        ).execute()
        // The response is closed even if reading the body throws. txt is "" when there is no body.
        val txt = try { resp.body?.string() ?: "" } finally { resp.close() }
        if (!resp.isSuccessful) {
            // A non-JSON error body, or one with no "detail", falls back to "Eroare <code>".
            val det = runCatching { JSONObject(txt).optString("detail") }.getOrNull() ?: ""
            throw ApiException(resp.code, det.ifBlank { "Eroare ${resp.code}" })
        }
        // A blank success body yields an empty object instead of a JSONException.
        return if (txt.isBlank()) JSONObject() else JSONObject(txt)
    }

    /**
     * The response is discarded.
     */
    fun approveUser(ctx: Context, id: Int, role: String) {
        val js = JSONObject().put("role", role).toString()
        call(
            ctx,
            Request.Builder().url("${base(ctx)}/api/auth/users/$id/approve")
                .header("Authorization", auth(ctx))
                .post(js.toRequestBody(JSON)).build()
        )
    }

    fun forgotPassword(ctx: Context, email: String): JSONObject {
        val js = JSONObject().put("email", email).toString()
        val resp = clientScriere.newCall(
            Request.Builder().url("https://scripts.company.example/api/auth/forgot-password")
                .post(js.toRequestBody(JSON)).build()
        ).execute()
        val txt = try { resp.body?.string() ?: "" } finally { resp.close() }
        // Unlike signup, any "detail" from the server is not read, so the message carries only the
        // status.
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
        // The offline check runs before any request. It records a Breaker failure and uses code
        // -1, the same code as transport errors below.
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        try {
            // use closes the response on every path, including the throws inside it.
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val bytes = resp.body?.bytes() ?: ByteArray(0)
                if (!resp.isSuccessful) {
                    val det = runCatching { JSONObject(String(bytes)).optString("detail") }.getOrNull() ?: ""
                    throw ApiException(resp.code, det.ifBlank { "Eroare ${resp.code}" })
                }
                // Checks the "%PDF-" signature. A successful reply that is not a PDF, or is
                // shorter than 5 bytes (including an empty body), throws with code 0.
                if (bytes.size < 5 || String(bytes, 0, 5) != "%PDF-") throw ApiException(0, "răspuns fără PDF")
                return bytes
            }
        } catch (e: ApiException) { throw e }
          catch (e: Exception) {
              // Only IOException is recorded as a Breaker failure. Other errors, such as a url
              // that Request.Builder rejects, are reported without touching it.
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
     * oldCode and newCode are trimmed before they reach here.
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

}
