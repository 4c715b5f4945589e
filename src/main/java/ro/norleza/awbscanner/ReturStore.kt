package ro.norleza.awbscanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starea returului: scanarile de pe ecran, comanda deschisa si trimiterea lor la server.
 */
object ReturStore {
    /**
     * A scan counts as pending only in this state; inCurs() ignores the other two.
     */
    const val IN_CURS = 0
    const val TRIMIS = 1
    const val EROARE = 2

    class Scan(
        val cid: String,                 // id-ul scanarii, trimis la server
        val sku: String,
        val title: String,
        var shelf: String,
        var shelfCode: String,
        val station: String,
        @Volatile var comanda: String?,  // comanda la care se pune articolul; null = fara comanda
        @Volatile var anulat: Boolean = false,
        val qty: Int = 1,
        @Volatile var stare: Int = TRIMIS,
        @Volatile var eroare: String? = null,
        /** Scanat live; doar atunci o linie plina dintr-o punere auto da eroarea „deja pus”. */
        val dinScan: Boolean = true,
    ) {
        /** Parcela in care a fost scanat articolul. */
        @Volatile var parcela: String? = null
        @Volatile var inLot: Int = 0
    }

    /** O linie din punere: cheile SKU si cat mai ramane de pus. */
    class LinieAwb(val chei: Set<String>, @Volatile var ramas: Int)

    /**
     * Punerea pe AWB a unei comenzii: liniile ei, dupa SKU.
     * auto = scanarea pe o linie plina da eroare; altfel bucata care nu mai incape
     * ramane fara comanda.
     */
    class Punere(val comanda: String, val linii: Map<String, LinieAwb>, val auto: Boolean)

    /** Scanarile de pe ecran; completate pe thread-ul UI. */
    val scanari = ArrayList<Scan>()

    /** Parcela curenta, pusa pe scanarile fara comanda. */
    @Volatile var parcela: String? = null

    @Volatile var ultimaStare: Pair<String, Int>? = null

    @Volatile var skuComanda: Set<String> = emptySet()
    /** Prefixele AWB-urilor comenzii (10 cifre). */
    @Volatile var expedieri: Set<String> = emptySet()
    @Volatile var marcat = false
    /** Cautari de comanda pornite si neterminate; intra in numaratoarea din inCurs(). */
    val cautari = AtomicInteger(0)
    /** Punerea pe AWB a comenzii deschise. */
    @Volatile var punere: Punere? = null
    /** AWB-ul comenzii deschise. */
    @Volatile var awb: String? = null
    /** Codul cu care s-a deschis returul. */
    @Volatile var codDeschis: String? = null
    /** Comanda deschisa. */
    @Volatile var comanda: String? = null

    fun anunta() { principal.post { asculta?.invoke() } }
    /**
     * Cancelled scans are left out, and unfinished order lookups are added, so the count stays
     * above zero while a lookup runs.
     */
    fun inCurs(): Int = scanari.count { !it.anulat && it.stare == IN_CURS } + cautari.get()

    /**
     * Unlike inchideDeMana(), this also empties the on-screen list and clears ultimaStare.
     */
    fun goleste() { scanari.clear(); inchideRetur(); parcela = null; ultimaStare = null }

    fun inchideRetur() {
        comanda = null; awb = null; skuComanda = emptySet(); marcat = false
        punere = null; codDeschis = null; expedieri = emptySet()
    }

    fun inchideDeMana() { inchideRetur(); parcela = null }

    @Volatile var asculta: (() -> Unit)? = null
    private val principal = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so sends run one at a time in submit order, and each check and decrement
     * of a line's ramas happens on that thread.
     */
    val fir: ExecutorService = Executors.newSingleThreadExecutor()
    val cidAwb = java.util.HashMap<String, String>()

    /** Codul incepe cu unul din prefixele AWB ale comenzii (si in forma lunga de 28 de cifre). */
    fun alReturului(code: String): Boolean {
        val d = code.filter { it.isDigit() }
        // Only digits are compared. A 28-digit code matches if it starts with the prefix, "1000"
        // plus the prefix, or "1" plus the prefix.
        return expedieri.any { d.startsWith(it) || (d.length == 28 && (d.startsWith("1000$it") || d.startsWith("1$it"))) }
    }

    /** Linia SKU-ului in punerea comenzii cmd. */
    fun linieAwb(cmd: String?, sku: String): LinieAwb? = punere
        ?.takeIf { cmd != null && it.comanda == cmd }
        ?.let { it.linii[sku.lowercase()] }

    /** Deschide returul din raspunsul serverului pentru codul scanat. */
    fun deschide(j: JSONObject, code: String) {
        // A missing or blank order or awb falls back to the scanned code.
        comanda = j.optString("order").ifBlank { code }
        awb = j.optString("awb").ifBlank { code }
        skuComanda = skusDin(j)
        marcat = false
        punere = null
        codDeschis = code
        parcela = null
        // AWB-uri de 11 cifre -> prefixul de 10
        expedieri = listOf("awb", "original_awb", "shipment_awb")
            .mapNotNull { k -> j.optString(k).filter { it.isDigit() }.takeIf { it.length == 11 }?.take(10) }
            .toSet()
    }

    fun adaugaPeEcran(randuri: List<Scan>) {
        if (randuri.isEmpty()) return
        principal.post {
            // Duplicates are checked only against rows already on screen, so two rows with the
            // same cid in one batch are both added.
            scanari.addAll(randuri.filter { r -> scanari.none { it.cid == r.cid } })
            asculta?.invoke()
        }
    }

    /** SKU-urile comenzii si sinonimele lor, cu litere mici. */
    fun skusDin(j: JSONObject): Set<String> {
        val items = j.optJSONArray("items")
        val s = HashSet<String>()
        for (i in 0 until (items?.length() ?: 0)) {
            val o = items!!.optJSONObject(i) ?: continue
            listOf("sku", "sku_canonic", "sku_parinte").forEach { k ->
                o.optString(k).takeIf { v -> v.isNotBlank() && v != "null" }
                    ?.lowercase()?.let(s::add)
            }
            o.optJSONArray("sinonime")?.let { sin ->
                for (k in 0 until sin.length()) s += sin.optString(k).lowercase()
            }
        }
        // Synonyms are not blank-checked, so an empty string may have been added.
        s.remove("")
        return s
    }

    /** Raspunsul descrie un retur: nu e raft sau produs, are articole si is_return. */
    fun eRetur(j: JSONObject): Boolean {
        // A shelf or product response is never a return, even with is_return set.
        if (j.optBoolean("is_shelf") || j.optString("kind") == "product") return false
        val items = j.optJSONArray("items")
        return (items?.length() ?: 0) > 0 && j.optBoolean("is_return")
    }

    /**
     * Trimite scanarea la server pe firul de fundal, cu reincercari la erorile care nu sunt 4xx.
     */
    fun trimite(ctx: Context, s: Scan) {
        val app = ctx.applicationContext
        fir.execute {
            // A scan cancelled before the worker reaches it is never sent.
            if (s.anulat) return@execute
            // Scanarea apartine altei parcele decat returul deschis
            val parcelaNoua = s.parcela != null && s.parcela != codDeschis
                && s.parcela != ReturStore.comanda
            // Comanda deschisa se ia doar daca SKU-ul e in ea
            var probabila = s.comanda
                ?: ReturStore.comanda?.takeIf { !parcelaNoua && s.sku.lowercase() in skuComanda }
            if (probabila != null) {
                val p = punere?.takeIf { it.comanda == probabila }
                val l = p?.linii?.get(s.sku.lowercase())
                if (p != null && l != null) {
                    if (p.auto) {
                        // Fails locally without contacting the server. definitiv() treats this
                        // "deja pus" text as final.
                        if (s.dinScan && l.ramas <= 0) {
                            s.eroare = "deja pus · $probabila"; s.stare = EROARE
                            principal.post { Feedback.warn(app) }
                            anunta(); return@execute
                        }
                    } else {
                        // The piece does not fit on the line, so it is sent without an order.
                        if (s.qty > l.ramas) { probabila = null; s.comanda = null }
                    }
                }
            }
            if (probabila != null) s.comanda = probabila
            // An existing parcel on the scan is kept. The current one is set only when there is no
            // order.
            if (s.comanda == null && s.parcela == null) s.parcela = parcela
            var tent = 0
            while (true) {
                val res = runCatching {
                    Api.shelfReturn(app, "", s.sku, s.qty, s.comanda ?: "",
                        station = s.station, implicit = true, cid = s.cid)
                }
                if (res.isSuccess) {
                    val j = res.getOrThrow()
                    if (j.optBoolean("test_mode")) {
                        s.shelf = "MOD TEST · nescris"; s.shelfCode = ""
                    } else {
                        s.shelf = j.optString("shelf").takeIf { it.isNotBlank() } ?: "Fără raft"
                        s.shelfCode = j.optString("shelf_code")
                    }
                    s.eroare = null; s.stare = TRIMIS
                    // Decrements only after a successful send, and only if s.comanda is the open
                    // punere's order.
                    linieAwb(s.comanda, s.sku)?.let { it.ramas -= s.qty }
                    break
                }
                // 4xx sau 6 incercari: eroare finala; altfel se reincearca cu pauza crescatoare
                val cod = (res.exceptionOrNull() as? Api.ApiException)?.code ?: 0
                tent++
                if (cod in 400..499 || tent >= 6) {
                    s.eroare = res.exceptionOrNull()?.message ?: "eroare"
                    s.stare = EROARE
                    principal.post { Feedback.error(app) }
                    break
                }
                anunta()
                // Waits grow 1.5 s, 3 s, 4.5 s, 6 s, 7.5 s, for 22.5 s in all before the sixth
                // failure ends the loop.
                Thread.sleep(1500L * tent)
            }
            anunta()
        }
    }

    /** Erori pe care nu are rost sa le reincerci. */
    fun definitiv(e: String?) = e != null && (e.startsWith("deja pus") ||
        e.startsWith("Retur: deja pus") || e.startsWith("Retur: mai încap"))
}
