/*
 * Marks a list of candidate entries as picked in one batch. First it looks up each unconfirmed
 * entry with Api.scan and copies status, pick and shipment details onto it. Then it sends the
 * confirmed entries whose orderState is NEPREGATITA in one pickBatch call. Each per-code result
 * decides whether the entry is marked, queued through PickQueue, counted as rejected or held back
 * as a cancelled-label refusal. The counters feed a summary on the UI thread, then cancelled
 * labels are shown and shelf questions are asked one entry at a time.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.view.View
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

internal class MarkAllAction(
    val candidati: List<BEntry>,
    val activity: BatchPickActivity,
    val gata: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Counters for the summary: okN for server-marked entries, queued for PickQueue entries,
        // err for 4xx rejections, and skip for lookups that failed or returned no order.
        var okN = 0; var queued = 0; var err = 0; var skip = 0
        var seturi = 0
        var authExpired = false
        // blocate sums StockMsg.count over successful results; alerteOh counts non-null
        // aplicaStareOh results; oprite counts 409 refusals that left the order unmarked.
        var blocate = 0
        var alerteOh = 0
        var oprite = 0
        for (e in candidati) {
            // Entries that are already confirmed skip the lookup but can still join the batch
            // below.
            if (e.confirmat) continue
            // A non-blank AWB wins over code, and the batch uses the same choice, so the idx
            // lookups match the codes sent.
            val scan = if (e.awb.isNotBlank()) e.awb else e.code
            // Any exception becomes null and counts as skip, so one failing lookup does not stop
            // the loop.
            val s = runCatching { Api.scan(activity, scan) }.getOrNull()
            if (s == null || s.optString("order").isBlank()) { skip++; continue }
            // For example, cutieDin 0 with a reported din of 3 counts as a set. The entry stays
            // unconfirmed, so the batch filter excludes it.
            if (e.cutieDin == 0 && (s.optJSONObject("cutie")?.optInt("din", 0) ?: 0) > 1) {
                seturi++; continue            // SET: cardul nu se marchează aici
            }
            // Pickuit deja: păstrăm cine, când și cu ce AWB.
            s.optJSONObject("pick")?.takeIf { it != JSONObject.NULL && it.length() > 0 }?.let { pk ->
                e.prepared = true; e.dejaLaScanare = true
                e.preppedBy = activity.nenul(pk.optString("picked_by"))
                e.preppedAt = activity.nenul(pk.optString("picked_at"))
                e.preppedAwb = activity.nenul(pk.optString("awb"))
            }
            e.status = s.optString("status")
            e.shipStatus = s.optString("shipment_status")
            e.shipState = activity.stareDin(e, s)
            // parfum changes only when the key is present; if it is absent, the previous value
            // stays.
            if (s.has("parfum")) e.parfum = s.optBoolean("parfum")
            e.confirmat = true
        }
        // Confirmed entries in any other orderState are left out of the batch and the counters.
        val apel = candidati.filter { it.confirmat && activity.orderState(it) == LotFiltru.NEPREGATITA }
        val trimiteri = apel.map {
            if (it.awb.isNotBlank()) it.awb else it.code
        }
        val raspuns = runCatching {
            Api.pickBatch(activity, trimiteri, "picked", BatchStore.batchId, true, Statia.curenta(activity))
        }
        val deIntrebatRest = arrayListOf<Pair<BEntry, JSONObject>>()
        val morte = arrayListOf<EtichetaAnulata.Refuz>()
        // 401: sesiunea a expirat — se tratează la final.
        val sesiuneMoarta = (raspuns.exceptionOrNull() as? Api.ApiException)?.code == 401
        if (sesiuneMoarta) authExpired = true
        else if (raspuns.isSuccess) {
            // Răspunsul, indexat pe codul trimis.
            val bundle = raspuns.getOrThrow(); val idx = HashMap<String, JSONObject>()
            val arr = bundle.optJSONArray("results") ?: JSONArray()
            // Results are keyed by their code field. If a code appears twice, the last result
            // wins.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { idx[it.optString("code")] = it }
            for (e in apel) {
                val trimis = if (e.awb.isNotBlank()) e.awb else e.code
                val sRes = idx[trimis]
                // If a code is missing from the response, it is queued, and the entry is still
                // shown as prepared locally under the chosen name.
                if (sRes == null) { PickQueue.add(activity, trimis, false, true); e.prepared = true; e.marcatAici = true; e.preppedBy = NumeOm.ales(null, Prefs.name(activity)); queued++ }
                else if (sRes.optBoolean("ok")) { e.prepared = true; e.marcatAici = true; e.preppedBy = NumeOm.ales(null, Prefs.name(activity))
                    if (activity.aplicaStareOh(e, sRes) != null) alerteOh++
                    okN++
                    blocate += StockMsg.count(sRes)
                    // A non-empty cere_raft array puts the entry on the list of shelf questions
                    // asked after the summary.
                    val bRaft = sRes.optJSONArray("cere_raft")
                    if ((bRaft?.length() ?: 0) > 0) deIntrebatRest.add(e to sRes)
                }
                // 409 cu etichetă anulată: comanda nu se marchează, eticheta trebuie scoasă.
                else if (sRes.optInt("http") == 409 && EtichetaAnulata.din(sRes.optString("detail")) != null) {
                    val mort = EtichetaAnulata.din(sRes.optString("detail"), trimis, e.order)!!
                        .copy(det = activity.detalii(e))
                    // shipState 2 and etichetaMoarta flag the entry, and etichetaBuna takes awbNou
                    // from the refusal.
                    e.shipState = 2
                    e.etichetaMoarta = true
                    e.etichetaBuna = mort.awbNou
                    // Eticheta deja scoasă nu se mai cere la final.
                    if (!e.anulatScos) morte.add(mort)
                    oprite++
                }
                else if (sRes.optInt("http") == 409 && activity.refuzGarda(e, sRes.optString("detail"))) oprite++
                // Respinsă (4xx): NU o băgăm în coadă, doar o numărăm.
                else if (sRes.optInt("http") in 400..499) err++
                else { PickQueue.add(activity, trimis, false, true); e.prepared = true; e.marcatAici = true; e.preppedBy = NumeOm.ales(null, Prefs.name(activity)); queued++ }
            }
        } else { apel.forEach { e ->
            // Apelul a eșuat: toate intră în coadă.
            val trimis = if (e.awb.isNotBlank()) e.awb else e.code
            // Any failure other than 401 queues every entry in apel and marks it prepared locally.
            PickQueue.add(activity, trimis, false, true); e.prepared = true; e.marcatAici = true; e.preppedBy = NumeOm.ales(null, Prefs.name(activity)); queued++
        } }
        activity.runOnUiThread {
            // busy is cleared and gata runs before the branch, so both the logout and summary
            // paths release them.
            activity.busy = false
            gata()
            activity.b.progress.visibility = View.GONE
            activity.incarcaAzi()
            // An expired session logs out, opens LoginActivity and finishes this activity, so no
            // summary or dialogs appear.
            if (authExpired) {
                Prefs.logout(activity)
                Feedback.error(activity)
                Toast.makeText(activity, "Sesiune expirată — autentifică-te din nou", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(activity, LoginActivity::class.java))
                activity.finish()
            }
            else {
                // Feedback priority: err, skip or seturi gives error; otherwise oprite or alerteOh
                // gives warn; otherwise ok.
                if (err > 0 || skip > 0 || seturi > 0) Feedback.error(activity)
                else if (oprite > 0 || alerteOh > 0) Feedback.warn(activity)
                else Feedback.ok(activity, "batch")
                val sb = StringBuilder()
                sb.append("Pregătite: $okN")
                if (queued > 0) sb.append(" · în coadă: $queued")
                if (err > 0) sb.append(" · eșuate: $err")
                if (alerteOh > 0) sb.append(" · ATENȚIE Order Hub: $alerteOh (vezi banda roșie pe card)")
                if (oprite > 0) sb.append(" · NEMARCATE (anulate / pe problemă între timp): $oprite")
                if (skip > 0) sb.append(" · NECONFIRMATE: $skip (rămân pe ecran)")
                if (seturi > 0) sb.append(" · SETURI: $seturi — scanează cutiile, cardul comenzii nu se marchează")
                // The stock line appears only when okN is above 0. For example, blocate 5 reports
                // 5 pieces, and blocate 0 appends StockMsg.FARA_RAFT.
                if (okN > 0)
                    sb.append(if (blocate > 0) "\nStoc scăzut de pe rafturi: $blocate buc"
                              else "\n" + StockMsg.FARA_RAFT)
                Toast.makeText(activity, sb.toString(), Toast.LENGTH_LONG).show()
                activity.redraw()

                // Întreabă de raft pentru fiecare comandă, pe rând.
                fun urmatorul(i: Int) {
                    // Recursion runs through the callback, so each intreabaRest prompt starts only
                    // after the previous one calls back.
                    if (i >= deIntrebatRest.size) return
                    val (e, s) = deIntrebatRest[i]
                    activity.intreabaRest(e, s) { urmatorul(i + 1) }
                }

                // Cancelled labels are shown first, and shelf questions begin only from that
                // dialog's callback.
                if (morte.isNotEmpty()) {
                    EtichetaAnulata.arata(activity, morte) { urmatorul(0) }
                } else urmatorul(0)
            }
        }
    }

}
