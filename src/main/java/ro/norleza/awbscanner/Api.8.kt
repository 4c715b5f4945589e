package ro.norleza.awbscanner

import android.content.Context
import java.io.File
import java.net.URLEncoder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * In this file, code -1 marks failures on the device side, such as no network or a thrown
     * exception, rather than an HTTP status.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    // ── Pontaj zilier ──────
    fun laborConfig(ctx: Context, luna: String = ""): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/config?month=${java.net.URLEncoder.encode(luna, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

    fun laborDay(ctx: Context, zi: String): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/day?date=${java.net.URLEncoder.encode(zi, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build())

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

    fun laborEmployee(ctx: Context, id: Int = 0, nume: String = "", salariu: Double = 0.0,
                      salariuBrut: Double = -1.0,
                      activ: Boolean = true, dinLuna: String = "",
                      scrieBani: Boolean = true): JSONObject {
        // This local enc shadows the object-level one and does not trim, so the name is sent
        // exactly as given.
        fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/employee?id=$id&name=${enc(nume)}&salary=$salariu" +
                 "&active=${if (activ) 1 else 0}&valid_from=${enc(dinLuna)}&set_salary=${if (scrieBani) 1 else 0}" +
                 if (salariuBrut >= 0) "&salary_gross=$salariuBrut" else "")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    fun laborWorker(ctx: Context, id: Int = 0, nume: String = "", tarif: Double = 0.0,
                    activ: Boolean = true, dinData: String = "",
                    scrieBani: Boolean = true): JSONObject {
        fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
        return call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/worker?id=$id&name=${enc(nume)}&rate=$tarif" +
                 "&active=${if (activ) 1 else 0}&valid_from=${enc(dinData)}&set_rate=${if (scrieBani) 1 else 0}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())
    }

    fun laborMonth(ctx: Context, luna: String, zile: Int): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/month?month=${java.net.URLEncoder.encode(luna, "UTF-8")}&work_days=$zile")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

    fun laborRecalc(ctx: Context, luna: String, aplica: Boolean): JSONObject =
        call(ctx, Request.Builder()
            .url("${base(ctx)}/api/labor/recalc?month=${java.net.URLEncoder.encode(luna, "UTF-8")}&apply=${if (aplica) 1 else 0}")
            .header("Authorization", auth(ctx)).post("".toRequestBody(JSON)).build())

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
        val corp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("fisier", nume,
                f.asRequestBody("application/octet-stream".toMediaType())).build()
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
        // The offline check runs before any request is built, and it counts as a Breaker failure.
        if (!Net.online(ctx)) {
            Breaker.esec(ctx, "fără rețea")
            throw ApiException(-1, "Fără internet — pornește Wi-Fi sau datele mobile")
        }
        return try {
            val r = Request.Builder()
                .url("${base(ctx)}/api/sound-source/${java.net.URLEncoder.encode(id, "UTF-8")}/audio.mp3")
                .header("Authorization", auth(ctx)).get().build()
            clientLent.newCall(r).execute().use { resp ->
                if (!resp.isSuccessful) return false
                // The download goes to a ".nou" file beside the target, so a failed or partial
                // transfer never overwrites an existing target.
                val tmp = File(tinta.absolutePath + ".nou")
                // If the response has no body, nothing is written here, and the length check below
                // treats the download as failed.
                resp.body?.byteStream()?.use { i -> tmp.outputStream().use { o -> i.copyTo(o) } }
                // An empty download counts as a failure. A failed rename also returns false, and
                // in both cases the temp file is deleted.
                if (tmp.length() > 0 && tmp.renameTo(tinta)) {
                    true
                } else {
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

    private fun parfumGet(ctx: Context, cale: String): JSONObject =
        call(ctx, Request.Builder().url("${base(ctx)}/api/parfum$cale")
            .header("Authorization", auth(ctx)).get().build())

    /**
     * Trims before encoding. The result is meant for query strings, where "+" for a space is
     * valid.
     */
    private fun enc(v: String): String = URLEncoder.encode(v.trim(), "UTF-8")

    /**
     * URLEncoder uses form encoding, where a space becomes "+". In a path segment "+" is a literal
     * plus, so spaces are rewritten as %20. A real "+" is already %2B and is not affected.
     */
    private fun segment(cod: String): String =
        URLEncoder.encode(codDeTrimis(cod), "UTF-8").replace("+", "%20")

    /**
     * Null or blank stations are left out of the body instead of being sent as empty.
     */
    private fun cuStatie(corp: JSONObject, statie: String?): JSONObject {
        if (!statie.isNullOrBlank()) corp.put("statie", statie)
        return corp
    }

    fun parfumLocatii(ctx: Context, tip: String? = null): JSONObject =
        parfumGet(ctx, "/locatii" + if (tip.isNullOrBlank()) "" else "?tip=${enc(tip)}")

    fun parfumLocatieNoua(ctx: Context, tip: String, cid: String, statie: String? = null, nume: String? = null): JSONObject {
        val corp = JSONObject().put("tip", tip).put("cid", cid)
        // A name is trimmed, and a blank name is not sent at all.
        if (!nume.isNullOrBlank()) corp.put("nume", nume.trim())
        return postJson(ctx, "/api/parfum/locatie", cuStatie(corp, statie))
    }

}
