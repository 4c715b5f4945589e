/*
 * Runs the batch-picking screen: scanned orders or a claimed LOT- sheet fill the shared
 * BatchStore, and the screen shows them per order, per SKU or per shelf. Network calls run on
 * plain threads through inFundal or directly, and come back to the UI thread through
 * runOnUiThread. Results are dropped once the activity is finishing, and some are also dropped
 * once BatchStore.lotGen has changed. Every change to entries goes through addOrder or scoate,
 * which rebuild BatchStore.products, save the lot to preferences and then call redraw. redraw
 * rebuilds the whole view tree from BatchStore each time, so every handler only has to change
 * state and call redraw.
 */
package ro.norleza.awbscanner

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Sent as the last argument of every Api.lotClaim call. Sheets after the first response are loaded
 * in the background, starting from the position the server returns as urmator.
 */
private const val PRIMELE_FISE = 15

internal const val BUCATA_FISE = 25

/** Codul lotului are forma LOT-<cifre>. */
val LOT_RX = Regex("""^LOT-\d{1,12}$""", RegexOption.IGNORE_CASE)

/** Lotul de comenzi: scanezi comenzile sau foaia LOT-, vezi produsele pe SKU sau pe raft, marchezi pregătite. */
class BatchPickActivity : BazaActivity() {
    // Bound in onCreate before anything else touches the views, so every other method may use it.
    lateinit var b: ActivityActionsBinding
    // Set only through lucreaza. While it is true, scans are refused and the bulk, shelf and
    // waiting-lot actions return without doing anything.
    var busy = false
    // The etag from the last stareComenzi response, sent back with the next call. It is reset to
    // null when the lot is emptied.
    var etagOglinda: String? = null
    // Dismissed in onDestroy inside runCatching, so a failing dismiss cannot stop the activity
    // from being destroyed.
    var dlgRestaurat: AlertDialog? = null
    /** 0 = comenzi, 1 = pe SKU, 2 = pe raft. */
    private var mod = 0
    // Held only between onResume and onPause, so hardware scans reach this screen only while it is
    // in the foreground.
    private var scanReceiver: BroadcastReceiver? = null
    // Lots waiting at this station, or null when the last request failed; either null or an empty
    // array hides the PREIA banner.
    private var asteptare: JSONArray? = null
    // Text is set only after a successful request, so a failed refresh keeps the previous figure.
    private var azi: String? = null
    // The input field from the latest redraw. The next redraw copies its text into the new field,
    // so text typed in the field survives the rebuild.
    private var cod: EditText? = null

    /** Un produs al lotului, adunat pe SKU. */
    class Agg(val sku: String, val title: String, val loc: String?, val cheie: String, val qty: Int, val parfum: Boolean)

    // lipsaInLotCod is shared by the shortage, background close and print paths, so they all send
    // the same code for an order.
    companion object {
        /** Codul cu care se trimite o comandă a lotului: AWB-ul, altfel codul scanat. */
        fun lipsaInLotCod(e: BEntry): String = e.awb.ifBlank { e.code }
        /**
         * Compared with lowercased status and shipment_status values, so "Cancelled" matches. Both
         * spellings, with and without diacritics, are listed.
         */
        private val OPRITE = setOf("cancelled", "canceled", "anulata", "anulată", "on_hold", "problema", "problemă")
    }

    // The lot is restored from preferences only when BatchStore is empty; BatchStore is a
    // process-wide object, so a recreated activity keeps the lot it already holds. The first
    // redraw shows local state right away, before the two station requests return.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Loturi"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        b.btnRefresh.visibility = View.VISIBLE
        // Starts three independent background requests; each one redraws on its own when it
        // finishes.
        b.btnRefresh.setOnClickListener { sincronizeazaCuServerul(); incarcaAsteptare(); incarcaAzi() }
        if (BatchStore.entries.isEmpty()) BatchStore.salvat(this)?.let { restaureaza(it) }
        redraw()
        incarcaAsteptare()
        incarcaAzi()
    }

    override fun onResume() { super.onResume(); scanReceiver = HardwareScan.register(this) { onScan(it) } }
    override fun onPause() { super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null }
    // The shelf question is closed before super.onDestroy, so its dialog does not outlive the
    // activity.
    override fun onDestroy() {
        IntrebaRaft.inchide(this)
        runCatching { dlgRestaurat?.dismiss() }
        super.onDestroy()
    }

    // Truncates toward zero; at density 2.75, dp(10) gives 27 pixels.
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    internal fun toastLung(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()
    fun statiaMea(): String = Statia.curenta(this).orEmpty()
    // Trims the text and treats a blank value or the literal text "null" as absent. For example, "
    // null " gives null and " A1 " gives "A1".
    fun nenul(s: String): String? = s.trim().takeIf { it.isNotBlank() && it != "null" }

    private fun lucreaza(pornit: Boolean) {
        busy = pornit
        b.progress.visibility = if (pornit) View.VISIBLE else View.GONE
    }

    /** Rulează [apel] pe un fir cât timp ecranul lucrează; [gata] primește rezultatul pe ecran. */
    private fun <T> inFundal(apel: () -> T, gata: (Result<T>) -> Unit) {
        // busy is raised before the thread starts, so a second action is refused while this one
        // runs.
        lucreaza(true)
        thread {
            // runCatching turns any exception from the call into a failed Result, so the worker
            // thread never dies with an exception.
            val r = runCatching(apel)
            // busy is cleared before gata runs, so gata may start another background call at once.
            runOnUiThread { lucreaza(false); gata(r) }
        }
    }

    /** Un cod scanat: foaie LOT-, altfel o comandă adăugată în lot. */
    fun onScan(code: String) {
        val c = code.trim()
        // When the shelf question is open, it takes the scan first, and the code never reaches the
        // lot logic.
        if (c.isBlank() || IntrebaRaft.primesteScan(c)) return
        if (busy) { toast("Așteaptă · se lucrează"); return }
        // A LOT- code is claimed directly, without Api.scan, and is uppercased so that "lot-7" and
        // "LOT-7" name the same lot.
        if (LOT_RX.matches(c)) { revendicaLot(c.uppercase(), false); return }
        // Any other code is looked up on the server. A shelf, a product or a reply without an
        // order number is rejected; only a real order reaches addOrder.
        inFundal({ Api.scan(this, c) }) { r ->
            if (isFinishing || isDestroyed) return@inFundal
            r.fold({ o ->
                if (o.optBoolean("is_shelf") || o.optString("kind") == "product" || o.optString("order").isBlank()) {
                    Feedback.error(this); toast("Nu e o comandă: $c")
                } else addOrder(o, c, true, true, false)
            }, { err -> refuzLaScanare(c, err) })
        }
    }

    /** Eticheta anulată la scanare: ecranul roșu; altfel eroarea ca toast. */
    private fun refuzLaScanare(c: String, err: Throwable) {
        // Finds the lot entry whose scanned code or AWB matches, ignoring case, so the red screen
        // can show its position and products.
        val e = BatchStore.entries.values.firstOrNull { it.code.equals(c, true) || it.awb.equals(c, true) }
        val refuz = EtichetaAnulata.din(err, c, e?.order.orEmpty(), e?.let { detalii(it) })
        // When EtichetaAnulata.din yields nothing, the error is not a cancelled label and is only
        // shown as a toast.
        if (refuz == null) { Feedback.error(this); toast(err.message ?: "Eroare"); return }
        // The entry is marked as stopped with a dead label before the dialog opens, and the
        // replacement AWB is kept for display.
        e?.let { it.shipState = 2; it.etichetaMoarta = true; it.etichetaBuna = refuz.awbNou }
        redraw()
        EtichetaAnulata.arata(this, listOf(refuz)) {
            // The red-screen action runs only after the dialog callback, and only when the label
            // belonged to an order already in the lot.
            e?.let { EcranRosuScanAction(it)() }
            BatchStore.salveaza(this); redraw()
        }
    }

    /** Adaugă sau actualizează comanda [o] (scanată cu [cod]); [tacut] = fără salvare și redesenare. */
    fun addOrder(o: JSONObject, cod: String, laScanare: Boolean, confirmat: Boolean, tacut: Boolean) {
        // optString gives the text "null" for a JSON null, so it is mapped to empty here.
        val order = o.optString("order").let { if (it == "null") "" else it }
        // Entries are keyed by order number. The scanned code is used only when there is none. For
        // example, two boxes of order 1234 land on one entry, and the second scan gets the "Deja
        // în lot" warning.
        val key = order.ifBlank { cod }
        val nou = key !in BatchStore.entries
        val e = BatchStore.entries.getOrPut(key) { BEntry(key) }
        if (BatchStore.sessionKind == null) BatchStore.sessionKind = "order"
        e.order = order
        // The first code scanned for an entry is kept; later scans of other labels do not replace
        // it.
        if (e.code.isBlank()) e.code = cod
        // An empty or "null" AWB in the reply never erases an AWB that is already known.
        nenul(o.optString("awb"))?.let { e.awb = it }
        e.status = o.optString("status"); e.shipStatus = o.optString("shipment_status")
        // A JSON null or false means no hold. Any other value is turned into text, so true becomes
        // "true", and a blank string becomes no hold.
        e.hold = o.opt("hold")?.takeIf { it != JSONObject.NULL && it != false }?.toString()?.let { nenul(it) }
        e.shipState = stareDin(e, o)
        if (o.has("parfum")) e.parfum = o.optBoolean("parfum")
        if (confirmat) e.confirmat = true
        // A non-empty pick object marks the order prepared. Nothing in addOrder ever sets prepared
        // back to false.
        o.optJSONObject("pick")?.takeIf { it.length() > 0 }?.let { pk ->
            e.prepared = true
            e.preppedBy = nenul(pk.optString("picked_by")); e.preppedAt = nenul(pk.optString("picked_at"))
            e.preppedAwb = nenul(pk.optString("awb"))
        }
        val din = o.optJSONObject("cutie")?.optInt("din") ?: 0
        // Only multi-box orders record which box labels were seen, lowercased so case differences
        // do not count twice.
        if (din > 1) { e.cutieDin = din; e.cutiiVazute.add(cod.lowercase()) }
        val items = o.optJSONArray("items")
        // Lines are filled only while the entry has none, so scanning another label of the same
        // order never duplicates its products. Items without a SKU are skipped, and a missing qty
        // counts as 1.
        if (e.lines.isEmpty() && items != null) for (i in 0 until items.length()) {
            val it = items.optJSONObject(i) ?: continue
            val sku = nenul(it.optString("sku")) ?: continue
            e.lines.add(BLine(sku, it.optString("title"), it.optInt("qty", 1), nenul(it.optString("shelf")),
                nenul(it.optString("variant")), nenul(it.optString("shelf_code")), nenul(it.optString("sku_canonic"))))
        }
        // Every call gives the entry a fresh sequence number, so a rescanned order counts as the
        // latest one.
        e.seq = ++BatchStore.seqCounter
        // adaugaRest reads lastKey right after this call to set the lot position on the entry just
        // written.
        BatchStore.lastKey = key
        refaProduse()
        if (laScanare) {
            if (nou) Feedback.ok(this, "batch-scan") else { Feedback.warn(this); toast("Deja în lot: $key") }
        }
        // adaugaRest passes tacut = true for each sheet of a page, and aplicaLot then saves and
        // redraws once for the whole page.
        if (!tacut) { BatchStore.salveaza(this); redraw() }
    }

    /** Produsele lotului, adunate din liniile comenzilor. */
    private fun refaProduse() {
        // Rebuilt from scratch on every call, so removed orders and changed lines never leave
        // stale counts behind.
        BatchStore.products.clear()
        for (e in BatchStore.entries.values) for (l in e.lines) {
            // The key is the lowercased SKU, and title, variant and shelf come from the first line
            // seen. For example, "AB1" ×2 in one order and "ab1" ×1 in another make one product
            // "AB1" with count 3.
            val p = BatchStore.products.getOrPut(l.sku.lowercase()) {
                BProd(l.sku).apply { title = l.title; variant = l.variant; loc = l.loc; locCode = l.locCode }
            }
            p.count += l.qty
        }
    }

    // A dead label wins over any status; otherwise either status being in OPRITE gives 1, and
    // anything else gives 0.
    fun stareDin(e: BEntry, s: JSONObject): Int = when {
        e.etichetaMoarta -> 2
        s.optString("status").lowercase() in OPRITE || s.optString("shipment_status").lowercase() in OPRITE -> 1
        else -> 0
    }

    /** 0 = se mai poate marca; 1 = pregătită; 2 = oprită (anulată, pe problemă, etichetă anulată). */
    fun orderState(e: BEntry): Int = when {
        // A prepared order stays state 1 even if it was stopped later, so it is never counted
        // among the orders still to mark.
        e.prepared -> 1
        e.shipState != 0 || e.hold != null -> 2
        else -> LotFiltru.NEPREGATITA
    }

    /** Starea din Order Hub venită la marcare; ne-null = comanda s-a oprit între timp (bandă roșie). */
    fun aplicaStareOh(e: BEntry, s: JSONObject): String? {
        // Only the fields present in the reply are overwritten, so a partial reply keeps the other
        // status.
        if (s.has("status")) e.status = s.optString("status")
        if (s.has("shipment_status")) e.shipStatus = s.optString("shipment_status")
        e.shipState = stareDin(e, s)
        // The text for the red band is the order status, or the shipment status when the order
        // status is blank.
        return if (e.shipState != 0) e.status.ifBlank { e.shipStatus } else null
    }

    fun detalii(e: BEntry) = EtichetaAnulata.Detalii(poz = e.pozLot, din = e.lotN,
        produse = e.lines.map { EtichetaAnulata.produs(it.sku, it.title, it.qty) })

    /** Refuz 409 al gărzii (comanda pe problemă între timp): comanda rămâne oprită. */
    fun refuzGarda(e: BEntry, detail: String): Boolean {
        // A blank detail leaves the hold unchanged and returns false. Otherwise the hold makes
        // orderState return 2 for this entry.
        val d = nenul(detail) ?: return false
        e.hold = d
        return true
    }

    /** Întreabă de raftul restului cerut la marcare; „nu găsesc” deschide lipsa de marfă. */
    fun intreabaRest(e: BEntry, s: JSONObject, gata: () -> Unit) {
        // A reply without cere_raft opens the question with an empty list.
        IntrebaRaft.arata(this, e.awb, e.order, s.optJSONArray("cere_raft") ?: JSONArray(),
            onNuGasesc = { sku, raft -> nuGasesc(sku, raft) }, onGata = gata)
    }

    /** Marfa nu e pe raft: lipsa acoperă comenzile lotului cu SKU-ul, apoi se închide restul lor. */
    fun nuGasesc(sku: String, raft: String?) {
        // Candidates are sorted by lot position first and scan order second; pozLot 3 with seq 7
        // sorts as 300007. Each candidate is paired with its total quantity of the SKU, matched
        // ignoring case, so lines X ×2 and X ×1 give 3. Orders without that SKU are left out.
        val cand = BatchStore.entries.values.sortedBy { it.pozLot * 100000 + it.seq }.mapNotNull { e ->
            e.lines.filter { it.sku.equals(sku, true) }.sumOf { it.qty }.takeIf { it > 0 }?.let { e to it }
        }
        // Uses the shelf named by the caller, otherwise the product's known shelf code, otherwise
        // an empty code.
        val locCode = raft ?: BatchStore.products[sku.lowercase()]?.locCode.orEmpty()
        val nume = BatchStore.products[sku.lowercase()]?.loc ?: locCode
        LipsaMarfa.arata(this, sku, locCode, nume, cand.map { it.first.order to lipsaInLotCod(it.first) }, "lot",
            acoperire = LipsaInLotSelector(cand)) {
            // Only candidates already marked prepared get a rest-close task. All of those tasks
            // run one after another on a single thread.
            val deInchis = cand.filter { it.first.prepared }.map { it.first }
            thread { deInchis.forEach { e -> LipsaRestInchideTask(this, lipsaInLotCod(e), e.order, sku)() } }
            BatchStore.lotLipsa++
            redraw()
        }
    }

    // ---- Lotul de pe foaie ----

    private fun revendicaLot(lot: String, force: Boolean) {
        // The claim itself runs in the background, and a success is applied through aplicaLot.
        inFundal({ Api.lotClaim(this, lot, force, PRIMELE_FISE) }) { r ->
            if (isFinishing || isDestroyed) return@inFundal
            r.fold({ aplicaLot(it) }, { err ->
                Feedback.error(this)
                // A 409 means someone else holds the lot. Confirming PREIAU repeats the claim with
                // force set.
                if ((err as? Api.ApiException)?.code == 409) AlertDialog.Builder(this).setTitle(lot)
                    .setMessage((err.message ?: "Lotul e luat") + "\nÎl preiei tu?")
                    .setPositiveButton("PREIAU") { _, _ -> revendicaLot(lot, true) }
                    .setNegativeButton("Renunță", null).show()
                else toast(err.message ?: "Eroare")
            })
        }
    }

    /** Aplică răspunsul unei revendicări (foaie sau lot în așteptare): primele fișe, apoi restul în fundal. */
    fun aplicaLot(j: JSONObject) {
        // The server may name the lot as lot or as cod; the name is uppercased to compare with the
        // stored code.
        val lot = j.optString("lot").ifBlank { j.optString("cod") }.uppercase()
        // Claiming a different lot empties the store and bumps lotGen. Claiming the same lot again
        // keeps its entries, and the new page merges into them.
        if (BatchStore.lotCode.isNotBlank() && lot != BatchStore.lotCode) { IntrebaRaft.inchide(this); BatchStore.clear() }
        BatchStore.sessionKind = "order"
        BatchStore.lotCode = lot; BatchStore.batchId = lot
        // When total is missing, the size of this page is used as the total.
        val total = j.optInt("total", j.optJSONArray("fise")?.length() ?: 0)
        BatchStore.lotTotal = total
        BatchStore.lotInfo = nenul(j.optString("info")).orEmpty()
        BatchStore.lotSarite = j.optInt("sarite"); BatchStore.lotCuleseAlti = j.optInt("culese_alti")
        BatchStore.lotLipsa = j.optInt("lipsa")
        adaugaRest(j, 0, total)
        // A null urmator means the server sent every sheet. Otherwise, with total 60 and urmator
        // 15, lotRest is 45 and lotRestDeLa is 15. lotRest is clamped at zero if the server's next
        // position exceeds the total.
        val urm = if (j.isNull("urmator")) null else j.optInt("urmator")
        BatchStore.lotRest = if (urm == null) 0 else maxOf(0, total - urm)
        BatchStore.lotRestDeLa = urm ?: total
        BatchStore.salveaza(this)
        Feedback.ok(this, "batch")
        toast("$lot: ${BatchStore.entries.size} din $total fișe")
        redraw()
        // The rest is fetched only after the first page is saved and drawn, so the operator can
        // start at once.
        if (urm != null) pornesteRest(urm)
    }

    /** Adaugă o pagină de fișe (de la poziția [deLa], din [n]). */
    fun adaugaRest(pagina: JSONObject, deLa: Int, n: Int) {
        val fise = pagina.optJSONArray("fise") ?: return
        for (i in 0 until fise.length()) {
            val f = fise.optJSONObject(i) ?: continue
            // Each sheet is added under its AWB, or under its order number when it has no AWB;
            // sheets with neither are skipped.
            val c = nenul(f.optString("awb")) ?: nenul(f.optString("order")) ?: continue
            addOrder(f, c, false, false, true)
            // Uses the server's poz when given. Otherwise the position is the page start plus
            // index plus one, so deLa 15 and index 0 give 16.
            BatchStore.entries[BatchStore.lastKey]?.let { it.pozLot = f.optInt("poz", deLa + i + 1); it.lotN = n }
        }
    }

    private fun pornesteRest(deLa: Int) {
        // The start time serves as this loader's token. While restIncarcator is non-zero,
        // sincronizeazaCuServerul does not start another loader.
        val eu = System.nanoTime()
        BatchStore.restIncarcator = eu
        // The task receives the token together with the current lotGen, lot code and total at the
        // moment it is started.
        val task = IncarcaRestulTask(deLa, eu, this, BatchStore.lotGen, BatchStore.lotCode, BatchStore.lotTotal)
        thread { task() }
    }

    /** Loturile care așteaptă la stația mea. */
    fun incarcaAsteptare() {
        // Without a configured station, there is nothing to ask for.
        val st = statiaMea().ifBlank { return }
        thread {
            // A failed request leaves null, which hides the waiting-lots banner.
            val r = runCatching { Api.loturiAsteptare(this, st) }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                asteptare = r?.optJSONArray("loturi"); redraw()
            }
        }
    }

    /** Cât s-a pregătit azi la stație. */
    fun incarcaAzi() {
        val st = statiaMea().ifBlank { return }
        thread {
            val r = runCatching { Api.statieAzi(this, st) }.getOrNull() ?: return@thread
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                azi = "Azi la $st: ${r.optInt("pregatite")} pregătite"; redraw()
            }
        }
    }

    /** Starea comenzilor de pe server (cu etag), și reluarea restului de fișe rămas. */
    fun sincronizeazaCuServerul() {
        // A resumable rest is restarted only when no loader is recorded; RestLot.deReluat returns
        // the start position, or null.
        if (BatchStore.entries.isEmpty()) return
        if (BatchStore.restIncarcator == 0L) RestLot.deReluat(BatchStore.lotCode, BatchStore.lotRest,
            BatchStore.lotTotal, BatchStore.lotRestDeLa)?.let { pornesteRest(it) }
        val perechi = BatchStore.entries.values.map { it.order to it.awb }
        // The generation and lot code are captured before the thread starts. A reply that arrives
        // after the lot was emptied or replaced is dropped at the check below.
        val gen = BatchStore.lotGen; val lot = BatchStore.lotCode
        thread {
            val r = runCatching { Api.stareComenzi(this, lot, perechi, etagOglinda) }.getOrNull() ?: return@thread
            runOnUiThread {
                if (isFinishing || isDestroyed || gen != BatchStore.lotGen) return@runOnUiThread
                // A blank etag in the reply clears the stored one, so the next request is sent
                // without one.
                etagOglinda = nenul(r.optString("etag"))
                val arr = r.optJSONArray("comenzi") ?: return@runOnUiThread
                for (i in 0 until arr.length()) {
                    val c = arr.optJSONObject(i) ?: continue
                    // Rows are matched to entries by order number. Unmatched rows are skipped, and
                    // entries missing from the reply keep their state.
                    val e = BatchStore.entries.values.firstOrNull { it.order == c.optString("comanda") } ?: continue
                    // Sync can only set prepared, never unset it.
                    if (c.optBoolean("prepared")) e.prepared = true
                    aplicaStareOh(e, c)
                }
                BatchStore.salveaza(this); redraw()
            }
        }
    }

    private fun restaureaza(j: JSONObject) {
        // A saved lot without intrari is ignored, and the current store is left as it is.
        val arr = j.optJSONArray("intrari") ?: return
        BatchStore.clear()
        BatchStore.sessionKind = "order"
        BatchStore.batchId = j.optString("batchId"); BatchStore.lotCode = j.optString("lotCode")
        BatchStore.lotInfo = j.optString("lotInfo"); BatchStore.lotSarite = j.optInt("lotSarite")
        BatchStore.lotCuleseAlti = j.optInt("lotCuleseAlti"); BatchStore.lotTotal = j.optInt("lotTotal")
        BatchStore.lotRest = j.optInt("lotRest"); BatchStore.lotRestDeLa = j.optInt("lotRestDeLa")
        // inRestaurare blocks BatchStore.salveaza while the task rebuilds the entries, so a
        // half-restored lot is never written over the saved one.
        BatchStore.inRestaurare = true; BatchStore.restaurat = true
        lucreaza(true)
        // The task is given the number of saved entries, the entries themselves and how many of
        // them are still unprepared and active.
        val task = RestoreLotTask(arr.length(), this, arr, BatchStore.nemarcate(j))
        thread { task() }
    }

    // ---- Acțiuni ----

    private fun marcheazaToate() {
        // Only orders that can still be marked are sent; prepared and stopped orders stay as they
        // are.
        val cand = BatchStore.entries.values.filter { orderState(it) == LotFiltru.NEPREGATITA }
        if (busy || cand.isEmpty()) return
        lucreaza(true)
        val task = MarkAllAction(cand, this) { BatchStore.salveaza(this) }
        thread { task() }
    }

    private fun scoate(e: BEntry) {
        BatchStore.entries.remove(e.key)
        // Removes this order's ticked line marks as well, so a re-added order starts with no lines
        // ticked.
        BatchStore.pickedLines.removeAll(KeyPrefixMatcher(e))
        refaProduse(); BatchStore.salveaza(this); redraw()
    }

    /** Amână comanda pe lotul de la stație și o scoate din lista mea. */
    private fun amana(e: BEntry) {
        // The lot code and station are read on the UI thread before the call, so the request keeps
        // the values from the moment of the tap.
        val lot = BatchStore.lotCode; val st = statiaMea()
        inFundal({ Api.amana(this, lot, e.awb, e.order, st) }) { r ->
            r.fold({ toast("Amânată: ${e.order}"); scoate(e) }, { Feedback.error(this); toast(it.message ?: "Eroare") })
        }
    }

    private fun schimbaRaft(sku: String) {
        val et = EditText(this).apply { hint = "Codul raftului"; isSingleLine = true }
        AlertDialog.Builder(this).setTitle("Raft implicit · ${sku.uppercase()}").setView(et)
            .setPositiveButton("SCHIMBĂ") { _, _ ->
                val c = et.text.toString().trim()
                if (c.isBlank() || busy) return@setPositiveButton
                lucreaza(true)
                thread {
                    // When the shelf lookup fails or returns a blank name, the typed code is used
                    // as the shelf name.
                    val nume = runCatching { Api.shelfResolve(this, c).optString("name") }.getOrNull()?.let { nenul(it) } ?: c
                    ChangeDefaultShelfTask(this, sku, c, nume)()
                }
            }.setNegativeButton("Renunță", null).show()
    }

    // Labels each order by its number, or by its key when it has none, and pairs the label with
    // its state for LotFiltru.
    private fun nepregatiteNume() = LotFiltru.nepregatite(BatchStore.entries.values.map { it.order.ifBlank { it.key } to orderState(it) })

    /** Închiderea lotului: întâi proba (dry), apoi confirmarea, cu motiv dacă rămân nepregătite. */
    private fun inchideLotul() {
        val lot = BatchStore.lotCode
        // The first call is a dry run and changes nothing; only ÎNCHIDE sends the real close, in
        // inchideDeTot.
        inFundal({ Api.inchideLot(this, lot, true) }) { r ->
            if (isFinishing || isDestroyed) return@inFundal
            r.fold({ pre ->
                val ramase = nepregatiteNume()
                val motiv = EditText(this).apply { hint = "Motivul" }
                val d = AlertDialog.Builder(this).setTitle("Închizi $lot?")
                    .setMessage(listOfNotNull(LotFiltru.randRamase(ramase) ?: if (ramase.isEmpty()) "Toate comenzile sunt pregătite." else "Mai sunt ${ramase.size} nepregătite.",
                        nenul(pre.optString("mesaj"))).joinToString("\n"))
                    .setPositiveButton("ÎNCHIDE") { _, _ -> inchideDeTot(lot, motiv.text.toString().trim()) }
                    .setNegativeButton("Renunță", null)
                // The reason field is shown only while unprepared orders remain. Otherwise an
                // empty reason is sent.
                if (ramase.isNotEmpty()) d.setView(motiv)
                d.show()
            }, { Feedback.error(this); toast(it.message ?: "Eroare") })
        }
    }

    private fun inchideDeTot(lot: String, motiv: String) {
        inFundal({ Api.inchideLot(this, lot, false, motiv) }) { r ->
            r.fold({ Feedback.ok(this); toast("$lot închis"); golesteLotul() }, { Feedback.error(this); toast(it.message ?: "Eroare") })
        }
    }

    private fun golesteLotul() {
        IntrebaRaft.inchide(this)
        // Clearing the etag makes the next sync fetch the full state instead of a delta against
        // the old lot.
        BatchStore.clear(); BatchStore.stergeSalvat(this); etagOglinda = null
        redraw()
    }

    // ---- Tipărire la stație ----

    private fun tipareste() {
        val st = PrintStatie.statie(this) ?: return
        // Labels are sent in lot order, using the same position-then-scan sort key as nuGasesc,
        // with each order's AWB, or its code when it has no AWB.
        val coduri = BatchStore.entries.values.sortedBy { it.pozLot * 100000 + it.seq }.map { lipsaInLotCod(it) }
        // Each print gets a new operation id from Api.opNou, and a retry asks for another one.
        val op = Api.opNou()
        val titlu = BatchStore.lotCode.ifBlank { "Lot" }
        inFundal({ Api.printLot(this, st, JSONArray(coduri), null, coduri.size, titlu, op) }) { r ->
            if (isFinishing || isDestroyed) return@inFundal
            r.fold({ urmaresteJob(it) }, { Feedback.error(this); toast(it.message ?: "Eroare") })
        }
    }

    // For id 7, state "gata", 3 printed of 5 expected and no error, this gives "Job 7: gata ·
    // 3/5".
    private fun textJob(j: JSONObject) = "Job ${j.optString("id")}: ${j.optString("stare")} · " +
        "${j.optInt("tiparite")}/${j.optInt("asteptat")}" + (nenul(j.optString("eroare"))?.let { "\n$it" } ?: "")

    /** Dialogul jobului de tipărire: starea se reîmprospătează până la final; anulează sau reîncearcă. */
    private fun urmaresteJob(start: JSONObject) {
        val id = start.optString("id")
        val txt = TextView(this).apply { text = textJob(start); textSize = 16f; setPadding(dp(20), dp(16), dp(20), dp(8)) }
        // The ANULEAZĂ and REÎNCEARCĂ buttons are created with null listeners and wired through
        // getButton after show, so pressing them leaves the dialog open. OK keeps the default
        // behaviour and closes it.
        val dlg = AlertDialog.Builder(this).setTitle("Tipărire la ${PrintStatie.statie(this)}").setView(txt)
            .setPositiveButton("OK", null).setNegativeButton("ANULEAZĂ", null).setNeutralButton("REÎNCEARCĂ", null).show()
        val finale = setOf("gata", "anulat")
        // O urmărire nouă o oprește pe cea veche, ca starea să vină dintr-un singur fir.
        val urmarire = AtomicInteger()
        fun urmareste() {
            // Each call takes a new round number, so an older loop sees the mismatch and exits on
            // its next pass.
            val runda = urmarire.incrementAndGet()
            thread {
                while (true) {
                    Thread.sleep(1500)
                    // Polls every 1.5 seconds. It stops when the dialog is gone, the activity is
                    // finishing, a newer round has started or the job reaches a final state. A
                    // failed poll is simply retried on the next pass.
                    if (!dlg.isShowing || isFinishing || urmarire.get() != runda) return@thread
                    val j = runCatching { Api.printJob(this, id) }.getOrNull() ?: continue
                    runOnUiThread { txt.text = textJob(j) }
                    if (j.optString("stare") in finale) return@thread
                }
            }
        }
        fun actiune(apel: () -> JSONObject, dupa: (JSONObject) -> Unit = {}) = thread {
            val r = runCatching(apel)
            runOnUiThread {
                // Replies without an id get the job's id before formatting, so the status line
                // always names the job.
                r.fold({ txt.text = textJob(it.apply { if (!has("id")) put("id", id) }); dupa(it) }, { Feedback.error(this); toast(it.message ?: "Eroare") })
            }
        }
        // Cancel does not restart polling; the running loop ends on its own once the job state
        // becomes "anulat".
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { actiune({ Api.printAnuleaza(this, id) }) }
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            AlertDialog.Builder(this).setMessage("Unele etichete se pot tipări de două ori. Reîncerci?")
                .setPositiveButton("DA") { _, _ ->
                    // După ANULEAZĂ urmărirea s-a oprit pe „anulat”; un job reluat se urmărește din nou.
                    actiune({ Api.printReincearca(this, id, true, Api.opNou()) }) { if (it.optString("stare") !in finale) urmareste() }
                }
                .setNegativeButton("Nu", null).show()
        }
        urmareste()
    }

    // ---- Desen ----

    private fun tv(s: CharSequence, size: Float = 15f, culoare: Int = Pal.c(R.color.ink1), bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(culoare)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(4), dp(6), dp(4), dp(6))
        }

    // Full-width filled button with a top margin; its clicks go through onClickOnce.
    private fun buton(s: String, culoare: Int, click: () -> Unit) = tv(s, 15f, Pal.c(R.color.onFill), true).apply {
        setBackgroundColor(culoare); setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) }
        onClickOnce { click() }
    }

    fun redraw() {
        val box = b.box
        // Every redraw rebuilds the screen from BatchStore, so views hold no state of their own
        // beyond the input text carried over through cod.
        box.removeAllViews()
        val rand = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val et = EditText(this).apply {
            hint = "AWB / comandă / LOT-…"; isSingleLine = true
            text.append(cod?.text ?: "")
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }
        cod = et
        rand.addView(et)
        rand.addView(tv("ADAUGĂ", 15f, Pal.c(R.color.primary), true).apply {
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setOnClickListener { val c = et.text.toString(); et.setText(""); onScan(c) }
        })
        box.addView(rand)
        val ast = asteptare
        // The waiting-lots banner starts its task only when no other work is running.
        if (ast != null && ast.length() > 0) box.addView(buton("${ast.length()} loturi așteaptă la ${statiaMea()} · PREIA", Pal.c(R.color.amber)) {
            if (busy) return@buton
            lucreaza(true)
            val task = ArataAsteptareTask(this)
            thread { task() }
        })
        if (BatchStore.lotCode.isNotBlank()) {
            // For example, "LOT-12 · 15/60 fișe · se încarcă restul (45)", with the shortage count
            // added when there is one.
            var s = "${BatchStore.lotCode} · ${BatchStore.entries.size}/${BatchStore.lotTotal} fișe"
            if (BatchStore.lotRest > 0) s += " · se încarcă restul (${BatchStore.lotRest})"
            if (BatchStore.lotLipsa > 0) s += " · lipsă: ${BatchStore.lotLipsa}"
            box.addView(tv(s, 16f, bold = true))
            nenul(BatchStore.lotInfo)?.let { box.addView(tv(it, 13f, Pal.c(R.color.sub2))) }
        }
        azi?.let { box.addView(tv(it, 13f, Pal.c(R.color.sub2))) }
        // With no orders, only the input, the banners and a hint are drawn, and the mode tabs are
        // skipped.
        if (BatchStore.entries.isEmpty()) { box.addView(tv("Scanează comenzile sau foaia lotului (LOT-…).", 15f, Pal.c(R.color.sub2))); return }

        val moduri = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf("Comenzi", "Pe SKU", "Pe raft").forEachIndexed { i, n ->
            moduri.addView(tv(n, 15f, Pal.c(if (i == mod) R.color.primary else R.color.sub2), i == mod).apply {
                setPadding(dp(10), dp(10), dp(10), dp(10)); setOnClickListener { mod = i; redraw() }
            })
        }
        box.addView(moduri)
        val nep = nepregatiteNume()
        LotFiltru.randRamase(nep)?.let { box.addView(tv(it, 14f, Pal.c(R.color.softDangerText))) }
        val cand = BatchStore.entries.values.count { orderState(it) == LotFiltru.NEPREGATITA }
        if (cand > 0) box.addView(buton("MARCHEAZĂ TOATE PREGĂTITE ($cand)", Pal.c(R.color.green)) { marcheazaToate() })
        if (PrintStatie.activ(this)) box.addView(buton("TIPĂREȘTE ETICHETELE · ${PrintStatie.statie(this)}", Pal.c(R.color.blueDeep)) { tipareste() })
        // Closing is offered only for lots claimed from a LOT- sheet. When nothing is unprepared,
        // no rest is loading and the station's rule allows it, a notice replaces the button.
        if (LOT_RX.matches(BatchStore.lotCode)) {
            if (nep.isEmpty() && BatchStore.lotRest == 0 && LotFiltru.lotSeInchideSingur(statiaMea()))
                box.addView(tv("Lot complet · se închide singur", 14f, Pal.c(R.color.greenText), true))
            else box.addView(buton("ÎNCHIDE LOTUL", Pal.c(R.color.sub2)) { inchideLotul() })
        }
        box.addView(tv("Golește lotul", 14f, Pal.c(R.color.danger)).apply { onClickOnce { golesteLotul() } })
        if (mod == 0) deseneazaComenzi(nep.size) else deseneazaProduse()
    }

    private fun deseneazaComenzi(nNep: Int) {
        val box = b.box
        val filtru = LotFiltru.filtruActiv(BatchStore.doarNepregatite, nNep)
        box.addView(tv((if (BatchStore.doarNepregatite) "☑" else "☐") + " Doar nepregătite", 14f).apply {
            setOnClickListener { BatchStore.doarNepregatite = !BatchStore.doarNepregatite; redraw() }
        })
        // Without a lot, BySeqDescending orders the cards; inside a lot, they follow the sheet
        // position.
        val ordine: Comparator<BEntry> = if (BatchStore.lotCode.isBlank()) BySeqDescending() else compareBy { it.pozLot }
        for (e in BatchStore.entries.values.sortedWith(ordine)) {
            if (filtru && orderState(e) != LotFiltru.NEPREGATITA) continue
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Pal.c(if (e.prepared) R.color.greenSoft else R.color.card1))
                setPadding(dp(10), dp(8), dp(10), dp(8))
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
            }
            // The position is shown only for orders that came from a lot sheet, for example " ·
            // 4/60".
            val poz = if (e.pozLot > 0) " · ${e.pozLot}/${e.lotN}" else ""
            card.addView(tv("${e.order.ifBlank { e.key }}$poz", 17f, bold = true))
            if (e.awb.isNotBlank()) card.addView(tv("AWB ${e.awb}", 13f, Pal.c(R.color.sub2)))
            if (e.prepared) card.addView(tv("✓ PREGĂTITĂ" + (e.preppedBy?.let { " · $it" } ?: ""), 14f, Pal.c(R.color.greenText), true))
            if (e.etichetaMoarta) card.addView(tv("ETICHETĂ ANULATĂ" + (e.etichetaBuna?.let { " · bună: $it" } ?: "") +
                (if (e.anulatScos) " · scos" else ""), 14f, Pal.c(R.color.onFill), true).apply { setBackgroundColor(Pal.c(R.color.danger)) })
            else if (e.shipState != 0 || e.hold != null) card.addView(tv("ATENȚIE: " + (e.hold ?: e.status.ifBlank { e.shipStatus }),
                14f, Pal.c(R.color.onFill), true).apply { setBackgroundColor(Pal.c(R.color.danger)) })
            if (e.cutieDin > 0) card.addView(tv(OrderSummary(e), 13f, Pal.c(R.color.softAmberText)))
            e.lines.forEachIndexed { i, l ->
                val k = "${e.key}#$i"
                val bifat = k in BatchStore.pickedLines
                card.addView(tv((if (bifat) "☑ " else "☐ ") + "${l.sku} · ${l.title} ×${l.qty} · ${l.loc ?: "fără raft"}", 14f).apply {
                    setOnClickListener { ProductLineToggle(bifat, k, this@BatchPickActivity)() }
                    // A long press on a line opens the dialog to change the default shelf of that
                    // SKU.
                    setOnLongClickListener { schimbaRaft(l.sku); true }
                })
            }
            val actiuni = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            actiuni.addView(tv("Scoate", 14f, Pal.c(R.color.danger)).apply { setPadding(dp(8), dp(8), dp(16), dp(8)); onClickOnce { scoate(e) } })
            // Postponing is offered only inside a lot and only for orders not yet prepared.
            if (BatchStore.lotCode.isNotBlank() && !e.prepared)
                actiuni.addView(tv("Amână", 14f, Pal.c(R.color.primary)).apply { setPadding(dp(8), dp(8), dp(16), dp(8)); onClickOnce { amana(e) } })
            card.addView(actiuni)
            box.addView(card)
        }
    }

    private fun deseneazaProduse() {
        val box = b.box
        // cheie is the lowercased SKU, the same form as BatchStore.products keys and the
        // pickedSkus entries. A row is flagged parfum when any parfum order in the lot has a line
        // with that SKU.
        val toate = BatchStore.products.values.map { p ->
            Agg(p.sku, p.title, p.loc, p.sku.lowercase(), p.count,
                BatchStore.entries.values.any { e -> e.parfum && e.lines.any { it.sku.equals(p.sku, true) } })
        }
        // Both orders start with AggregatePickedKey. The SKU view then sorts by SKU alone, while
        // the shelf view sorts by the no-shelf flag, then the shelf, then the SKU.
        val ord = if (mod == 1) compareBy(AggregatePickedKey, AggregateSkuSelector)
            else compareBy(AggregatePickedKey, AggregateNoLocSelector, AggregateLocSelector, AggregateSkuSelector)
        // Starts at a value no shelf name takes, so the first row always gets a header, even when
        // its shelf is null.
        var locPrec: String? = "\u0000"
        for (a in toate.sortedWith(ord)) {
            if (mod == 2 && a.loc != locPrec) {
                locPrec = a.loc
                // The group holds every product with this shelf, so Debifează acts on the whole
                // shelf.
                val grup = toate.filter { it.loc == a.loc }
                val antet = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                antet.addView(tv(a.loc ?: "Fără raft", 16f, Pal.c(R.color.blueDeep), true).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) })
                if (grup.any { it.cheie in BatchStore.pickedSkus }) antet.addView(tv("Debifează", 14f, Pal.c(R.color.primary)).apply {
                    setOnClickListener { HeaderGataHandler(grup, this@BatchPickActivity).invoke { toast("${a.loc ?: "Fără raft"}: debifat") } }
                })
                box.addView(antet)
            }
            val luat = a.cheie in BatchStore.pickedSkus
            box.addView(tv((if (luat) "☑ " else "☐ ") + "${a.sku} ×${a.qty} · ${a.title}" + (if (mod == 1) " · ${a.loc ?: "fără raft"}" else ""),
                15f, Pal.c(if (luat) R.color.sub2 else R.color.ink1)).apply {
                // Rows for SKUs found in parfum orders use their own toggle action.
                setOnClickListener { (if (a.parfum) AggRowParfumToggle(luat, a.cheie, this@BatchPickActivity) else AggRowToggle(luat, a.cheie, this@BatchPickActivity))() }
                setOnLongClickListener {
                    AlertDialog.Builder(this@BatchPickActivity).setTitle(a.sku)
                        .setItems(arrayOf("Schimbă raftul implicit", "NU GĂSESC MARFA")) { _, w -> if (w == 0) schimbaRaft(a.sku) else nuGasesc(a.sku, null) }
                        .show()
                    true
                }
            })
        }
    }
}
