/*
 * Resolves one scanned code in two phases on a worker thread: an offline order lookup is shown at
 * once, then the server scan result, or on some errors the offline order or product cache, decides
 * the final screen action. Every UI step is posted with runOnUiThread and dropped once the
 * activity's lookupGen differs from myGen, so a newer lookup overrides this one. The final block
 * clears lookupBusy, then sends shelves, products and orders down separate flows. Unless
 * overridden, it ends by refocusing input and taking the next queued code.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

/**
 * Rezolvă codul scanat: întâi din cache-ul offline (afișat imediat), apoi de pe
 * server, iar dacă serverul nu dă o eroare de cerere (cod 1–499), din cache-ul
 * offline de comenzi și produse. La final trece la următorul cod din coadă.
 */
internal class LookupAction(
    private val fromOrder: Boolean,
    private val activity: MainActivity,
    private val code: String,
    private val myGen: Int,
    private val autoPrev: JSONObject?,
    private val autoPrevCode: String,
    private val autoPrevReturn: Boolean,
) : () -> Unit {
    override fun invoke() {
            // Scans coming from an order flow skip the instant cache preview; an exception while
            // reading the cache counts as a miss.
            val cache = if (fromOrder) null else runCatching {
                Offline.resolveOrder(activity, code)
            }.getOrNull()
            val cacheHit = cache != null
            if (cache != null) {
                activity.runOnUiThread {
                    // Checked again on the UI thread, because a new lookup or a different code may
                    // have started while the cache read ran.
                    if (activity.lookupGen == myGen && activity.lastLookupCode == code &&
                        !activity.isFinishing && !activity.isDestroyed) {
                        Feedback.ok(activity, sunet(cache))
                        activity.currentCode = code
                        activity.render(cache)
                        // The spinner stays on because the server answer is still pending.
                        activity.b.progress.visibility = android.view.View.VISIBLE
                    }
                }
            }

            var resolved: JSONObject? = null
            var fromCache = false
            // The whole Result is kept so the later branches can read its exception.
            val result = runCatching { Api.scan(activity, code, true) }
            result.getOrNull()?.let { resolved = it }
            result.onFailure { e ->
                val transient = e is Api.ApiException && e.code in 1..499
                if (!transient) {
                    resolved = runCatching { Offline.resolveOrder(activity, code) }.getOrNull()
                        ?: runCatching { Offline.resolveProduct(activity, code) }.getOrNull()
                    fromCache = resolved != null
                }
            }

            activity.runOnUiThread {
                // Runs before the generation check, so an overridden lookup still releases the
                // busy flag and records lastLookupAt.
                activity.lookupBusy = false
                activity.lastLookupAt = System.currentTimeMillis()
                if (activity.isFinishing || activity.isDestroyed || activity.lookupGen != myGen) {
                    return@runOnUiThread
                }
                activity.b.progress.visibility = android.view.View.GONE
                val r = resolved
                when {
                    r != null -> {
                        // No second sound when the cache preview already played one.
                        if (!cacheHit) Feedback.ok(activity, sunet(r))
                        // Called only for results from the server, not for the offline fallback.
                        if (!fromCache) Drenor.cere(activity, "scanare online")
                        if (r.optBoolean("is_shelf")) {
                            // Raft scanat în timpul unei comenzi: dacă ultima linie e
                            // proaspătă (< 1 min), produsul ei se scade de pe acest raft.
                            val rackCode = r.optString("code")
                            val lastTakenSku = activity.lastLineSku
                            // fresh only requires an order-flow scan with an active order; the
                            // one-minute age limit is checked only for the deduction branch.
                            val fresh = fromOrder && activity.lastOrder != null
                            if (fresh && activity.isReturn) {
                                // Raft scanat în modul retur.
                                activity.b.status.text = ""
                                activity.returnScanShelf(rackCode, r.optString("shelf"))
                            } else if (fresh && lastTakenSku != null &&
                                System.currentTimeMillis() - activity.lastLineAt < 60_000L) {
                                activity.b.status.text = ""
                                // A false result means the SKU has nothing left to deduct, so the
                                // worker gets a toast and a cleared input instead of a pick.
                                if (!activity.outstandingShelfDeduct(lastTakenSku)) {
                                    Feedback.ok(activity)
                                    Toast.makeText(activity,
                                        "Deja scăzut de pe raft ($lastTakenSku)", Toast.LENGTH_SHORT).show()
                                    activity.b.input.setText("")
                                    activity.focusInput()
                                } else {
                                    // lastOrder cannot be null here because fresh required it.
                                    activity.pickProductFromShelf(activity.lastOrder!!.optString("awb"), lastTakenSku,
                                        rackCode, r.optString("shelf"),
                                        false)
                                }
                            } else {
                                activity.b.status.text = ""
                                // Raft fără comandă activă: se deschide ecranul locației de
                                // parfum sau vizualizarea raftului.
                                if (Parfum.esteLocatie(r.txt("station"), r.txt("rol"))) {
                                    activity.startActivity(Intent(activity,
                                        ParfumLocatieActivity::class.java).putExtra("cod", rackCode))
                                } else {
                                    activity.startActivity(Intent(activity, ShelfViewActivity::class.java)
                                        .putExtra("code", rackCode)
                                        .putExtra("name", r.optString("shelf")))
                                }
                                // Puts the main screen back into scan mode after opening the shelf
                                // or location screen.
                                activity.resetToScan()
                            }
                        } else when (r.optString("kind")) {
                            "product" -> {
                                val rackSku = r.optString("sku")
                                // In an active non-return order a product scan counts against a
                                // matching line; otherwise it opens the product screen.
                                if (fromOrder && activity.lastOrder != null && !activity.isReturn) {
                                    val line = activity.lineOfSku(rackSku)
                                    if (line != null) {
                                        activity.b.status.text = ""
                                        Feedback.ok(activity)
                                        activity.bumpLineBySku(rackSku)
                                        // The line is fetched again after the bump; its own sku,
                                        // or the scanned one if blank, drives the automatic shelf
                                        // deduction.
                                        activity.lineOfSku(rackSku)?.let { activity.autoDeductShelf(it, it.optString("sku").ifBlank { rackSku }) }
                                    } else {
                                        activity.b.status.text = ""
                                        Feedback.error(activity)
                                        activity.showMispickAlarm(
                                            "GREȘIT\n$rackSku nu e pe comandă", rackSku)
                                    }
                                } else {
                                    activity.b.status.text = ""
                                    activity.startActivity(Intent(activity,
                                        ProductActivity::class.java).putExtra("sku", rackSku))
                                    activity.resetToScan()
                                }
                            }
                            else -> if (activity.lookupGen == myGen) {
                                val orderNumber = r.optString("order")
                                // Any kind other than product is handled as an order; the pending
                                // auto-mark of the previous code gets this order number first.
                                activity.autoMarkPrev(autoPrev, autoPrevCode, autoPrevReturn, orderNumber)
                                val lastRetur = activity.ultimRetur
                                // Scanning return A and then a different return B opens batch mode
                                // with both codes; scanning A twice does not count.
                                if (ReturStore.eRetur(r) && lastRetur != null &&
                                    lastRetur != code) {
                                    // Două retururi la rând → trecem în modul Retur în lot.
                                    activity.ultimRetur = null
                                    activity.resetToScan()
                                    Toast.makeText(activity,
                                        "2 retururi la rând → mod Retur în lot",
                                        Toast.LENGTH_LONG).show()
                                    activity.startActivity(Intent(activity,
                                        ReturBatchActivity::class.java)
                                        .putStringArrayListExtra("coduri_retur",
                                            arrayListOf(lastRetur, code)))
                                } else {
                                    // Any non-return result clears ultimRetur, so the two returns
                                    // must come one right after the other.
                                    activity.ultimRetur = if (ReturStore.eRetur(r)) code else null
                                    activity.currentCode = code
                                    // cacheHit tells render that a cached preview was already
                                    // shown.
                                    activity.render(r, cacheHit)
                                }
                            }
                        }
                    }
                    // Neither the server nor the fallback gave a result, but the instant preview
                    // is on screen: it stays, with a warning, and a 401 logs the user out.
                    cacheHit -> {
                        Toast.makeText(activity, "Serverul n-a confirmat — afișat din cache",
                            Toast.LENGTH_SHORT).show()
                        (result.exceptionOrNull() as? Api.ApiException)?.let { ex ->
                            if (ex.code == 401) { Prefs.logout(activity)
                                activity.startActivity(Intent(activity, LoginActivity::class.java)); activity.finish() }
                        }
                    }
                    else -> {
                        // Nothing to show: error feedback, a readable message, and logout on 401.
                        Feedback.error(activity)
                        val ex = result.exceptionOrNull()
                        activity.showScanError(activity.friendlyErr(ex, code))
                        (ex as? Api.ApiException)?.let { e ->
                            if (e.code == 401) {
                                Prefs.logout(activity)
                                activity.startActivity(Intent(activity, LoginActivity::class.java)); activity.finish()
                            }
                        }
                    }
                }
                activity.focusInput()
                // Runs on every completion that was not overridden, so queued scans are handled
                // one at a time.
                activity.urmatorulDinCoada()
            }
    }

    /** Sunetul evenimentului: „retur” pentru un retur, „scan” pentru o comandă; raftul și produsul n-au. */
    private fun sunet(r: JSONObject) = when {
        // Checked first, so a return gets the return sound whatever its other fields say.
        ReturStore.eRetur(r) -> "retur"
        r.optBoolean("is_shelf") || r.optString("kind") == "product" -> null
        else -> "scan"
    }
}

/** Cititorul de coduri al ecranului principal: trimite codul la lookup. */
internal class LookupForwarder(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(code: String) { activity.lookup(code) }
}
