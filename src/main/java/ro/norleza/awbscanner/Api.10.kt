package ro.norleza.awbscanner

import android.content.Context
import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * toRequestBody encodes the string with the charset declared here, UTF-8.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Rezolva o alerta dupa cod, pe statia data. */
    fun alertaRezolva(ctx: Context, statie: String, cod: String): JSONObject {
        // cod is trimmed before encoding, while statie is sent as given.
        val url = "${base(ctx)}/api/alerta-raft/rezolva?statie=${enc(statie)}&cod=${enc(cod.trim())}"
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Cautare pe statie, optional filtrata dupa brand si ml. */
    fun alertaCauta(ctx: Context, statie: String, q: String, brand: String, ml: Int): JSONObject {
        // Only q is trimmed. A blank brand or an ml of 0 or below drops that filter, so brand ""
        // with ml 0 sends just statie and q.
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
        // lotId goes both in the x-op-id header and in the body as lot_id. HTTP header names are
        // case-insensitive, so this is the same header the other methods send as X-Op-Id.
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/lot")
            .header("Authorization", auth(ctx))
            .header("x-op-id", lotId)
            .post(JSONObject().put("statie", statie).put("lot_id", lotId).put("randuri", randuri)
                .apply { if (pentru.isNotBlank()) put("pentru", pentru) }
                .apply { if (preiau) put("preiau", true) }
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    /**
     * Cerere de etichete. [op] se trimite ca X-Op-Id si ca client_id.
     */
    fun alertaEtichete(ctx: Context, statie: String, cheie: String, buc: Int, urgent: Boolean, op: String): JSONObject {
        // op is sent both as the X-Op-Id header and as client_id in the body, so the two always
        // match.
        val corp = JSONObject().put("statie", statie).put("cheie", cheie)
            .put("buc", buc).put("urgent", urgent).put("client_id", op).toString()
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/etichete")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(corp.toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Helperul isi ia culoarul; [forteaza] se trimite doar cand e true. */
    fun alertaIau(ctx: Context, statie: String, culoar: String, forteaza: Boolean = false): JSONObject {
        // forteaza is sent only when true, so the body then has just statie and culoar.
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
        // Unlike alertaCauta, q is not trimmed.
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

    /**
     * The helper to remove is named in the query string, since this DELETE carries no body.
     */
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
        // Each field is added only when set, so with all defaults the body is "{}". For example,
        // cate = 0 leaves "cate" out, while cate = 3 sends "cate": 3.
        val corp = JSONObject()
        if (locatie.isNotBlank()) corp.put("locatie", locatie)
        if (nematurat) corp.put("confirm_nematurat", true)
        if (cutii.isNotEmpty()) corp.put("cutii", JSONArray(cutii))
        if (cate > 0) corp.put("cate", cate)
        // X-Op-Id is always set. A blank op is replaced by a fresh value from opNou(), so each
        // such call gets its own key unless the caller passes one to reuse.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/$id/$actiune")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op.ifBlank { opNou() })
            .post(corp.toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Anuleaza luarea alertei [id]. */
    fun alertaAnuleazaLuat(ctx: Context, id: Int, op: String): JSONObject {
        // OkHttp's post needs a body, so an empty JSON object is sent.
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
        // URLEncoder does form encoding, so a space in cod is sent as '+'. cod is not trimmed
        // here.
        val req = Request.Builder()
            .url("${base(ctx)}/api/alerta-raft/$id/verifica-cutie?cod=${URLEncoder.encode(cod, "UTF-8")}")
            .header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /** Scanarea unei cutii pe statie; [proba] se trimite doar cand e true. */
    fun alertaScanCutie(ctx: Context, statie: String, cod: String, confirmNematurat: Boolean,
                        op: String, proba: Boolean = false): JSONObject {
        // confirm_nematurat is always sent, even when false, while proba appears only when true.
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
        // A blank locatie sends "{}" rather than an empty locatie field.
        val req = Request.Builder().url("${base(ctx)}/api/alerta-raft/$id/negasit")
            .header("Authorization", auth(ctx))
            .post((if (locatie.isBlank()) JSONObject() else JSONObject().put("locatie", locatie))
                .toString().toRequestBody(JSON)).build()
        return call(ctx, req)
    }

    /** Alertele facute pe statie, filtrate optional dupa zi, helper sau toata statia. */
    fun alertaFacute(ctx: Context, statie: String, zi: String, helper: String, toataStatia: Boolean): JSONObject {
        // Each filter is added only when set. toata_statia is sent as 1 and is left out when
        // false.
        val url = "${base(ctx)}/api/alerta-raft/facute?statie=${enc(statie)}" +
            (if (zi.isBlank()) "" else "&zi=${enc(zi)}") +
            (if (helper.isBlank()) "" else "&helper=${enc(helper)}") +
            (if (toataStatia) "&toata_statia=1" else "")
        val req = Request.Builder().url(url).header("Authorization", auth(ctx)).get().build()
        return call(ctx, req)
    }

    /**
     * cale is appended verbatim, query string included, so callers must enc every value they put
     * in it.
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
        // The caller's object is copied through its JSON text before "pentru" is added, so corp
        // itself is never changed. For any other tip, or for a blank pentru, corp is sent as it
        // is.
        val finalCorp = if (pentru.isBlank() || tip != "cere-helper") corp
            else JSONObject(corp.toString()).put("pentru", pentru)
        val req = Request.Builder().url("${base(ctx)}/api/etichete/lista/$tip")
            .header("Authorization", auth(ctx)).header("X-Op-Id", op)
            .post(finalCorp.toString().toRequestBody(JSON)).build()
        return call(ctx, req, true)
    }

    /**
     * code and body are kept for callers, and body is null unless given.
     */
    class ApiException(val code: Int, msg: String, val body: JSONObject? = null) : Exception(msg)
}
