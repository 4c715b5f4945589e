package ro.norleza.awbscanner

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {
    /**
     * Media type for the JSON request bodies built in this object.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Carries a numeric code and an optional JSON body together with the message.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)

    // ==========================================================
    //  Modul PARFUMURI — /api/parfum/*
    // ==========================================================

    // lookup pe /api/parfum (GET)
    fun parfumLocatie(ctx: Context, cod: String) = parfumGet(ctx, "/locatie/${segment(cod)}")
    fun parfumCutie(ctx: Context, cod: String) = parfumGet(ctx, "/cutie/${segment(cod)}")
    fun parfumCatalog(ctx: Context) = parfumGet(ctx, "/catalog")

    /**
     * corp is posted exactly as received, with no cid or statie added here.
     */
    fun parfumAdaugaCutie(ctx: Context, corp: JSONObject) = postJson(ctx, "/api/parfum/cutie", corp)

    /**
     * cod goes in the path and inCod in the body. Only inCod is trimmed, while cid is sent as
     * given.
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
        val b = JSONObject().put("din_cod", dinCod.trim()).put("in_cod", inCod.trim()).put("cid", cid)
        // A null or blank brand or parfum is left out of the body.
        if (!brand.isNullOrBlank()) b.put("brand", brand)
        if (!parfum.isNullOrBlank()) b.put("parfum", parfum.trim())
        return postJson(ctx, "/api/parfum/muta-tot", cuStatie(b, statie))
    }

    fun parfumGoleste(ctx: Context, cod: String, motiv: String?, cid: String, statie: String? = null): JSONObject {
        val b = JSONObject().put("cid", cid)
        // motiv is optional, and a blank one is not sent at all.
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/locatie/${segment(cod)}/goleste", cuStatie(b, statie))
    }

    fun parfumScoate(ctx: Context, cod: String, motiv: String?, cid: String, statie: String? = null): JSONObject {
        val b = JSONObject().put("cid", cid)
        // motiv is optional, and a blank one is not sent at all.
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/scoate", cuStatie(b, statie))
    }

    fun parfumScoateFlacoane(
        ctx: Context, cod: String, n: Int,
        motiv: String?, cid: String, statie: String? = null,
    ): JSONObject {
        // n goes into the body exactly as given, with no range check in this method.
        val b = JSONObject().put("n", n).put("cid", cid)
        if (!motiv.isNullOrBlank()) b.put("motiv", motiv.trim())
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/scoate-flacoane", cuStatie(b, statie))
    }

    fun parfumCorecteaza(
        ctx: Context, cod: String, campuri: JSONObject, motiv: String, cid: String, statie: String? = null,
    ): JSONObject {
        // The caller's object is copied by reparsing its JSON text, so adding motiv and cid never
        // changes it. Those two keys overwrite any same-named entries in campuri.
        val b = JSONObject(campuri.toString()).put("motiv", motiv.trim()).put("cid", cid)
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/corecteaza", cuStatie(b, statie))
    }

    /**
     * Unlike goleste and scoate, motiv is required here and always sent, even if it is blank after
     * trimming.
     */
    fun parfumAnuleaza(ctx: Context, cod: String, motiv: String, cid: String, statie: String? = null): JSONObject {
        return postJson(ctx, "/api/parfum/cutie/${segment(cod)}/anuleaza",
            cuStatie(JSONObject().put("motiv", motiv.trim()).put("cid", cid), statie))
    }

    fun parfumCauta(ctx: Context, parfum: String, brand: String? = null, fifo: Boolean = true): JSONObject {
        // parfum is always in the query, even when blank. With fifo false the parameter is omitted
        // rather than sent as 0.
        val q = "/cauta?parfum=${enc(parfum)}" +
            (if (!brand.isNullOrBlank()) "&brand=${enc(brand)}" else "") +
            (if (fifo) "&fifo=1" else "")
        return parfumGet(ctx, q)
    }

    fun parfumPeRaft(ctx: Context, palet: String, raft: String, cid: String, statie: String? = null): JSONObject {
        // palet names the location in the path, and raft is trimmed into the body.
        return postJson(ctx, "/api/parfum/locatie/${segment(palet)}/pe-raft",
            cuStatie(JSONObject().put("raft", raft.trim()).put("cid", cid), statie))
    }

    fun parfumRedenumeste(ctx: Context, cod: String, nume: String, cid: String, statie: String? = null): JSONObject {
        // The new name is trimmed before sending, and cod selects the location in the path.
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
        // limit and offset are always sent first, even at their defaults of 50 and 0. For example,
        // with only user set, the query is "/istoric?limit=50&offset=0&user=...".
        val sb = StringBuilder("/istoric?limit=$limit&offset=$offset")
        // A null or blank filter is left out of the query instead of being sent empty. The ones
        // that remain are appended in this list's order, with deLa and panaLa sent as de_la and
        // pana_la.
        listOf(
            "locatie" to locatie, "cutie" to cutie, "parfum" to parfum, "brand" to brand,
            "user" to user, "actiune" to actiune, "de_la" to deLa, "pana_la" to panaLa,
        ).forEach { (k, v) -> if (!v.isNullOrBlank()) sb.append("&$k=${enc(v)}") }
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
}
