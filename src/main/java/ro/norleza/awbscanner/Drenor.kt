package ro.norleza.awbscanner

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Golește cozile de pe disc (Offline pentru scanări, PickQueue pentru marcări) pe un
 * singur fir. Rundele sunt cerute la evenimente (revenirea rețelei, pornire, răspuns de
 * la server) și de un job periodic; erorile de server aduc o pauză care crește până la 2 minute.
 */
object Drenor {

    /** De ce se oprește o rundă. */
    enum class Oprire { RETEA, SERVER, SESIUNE }

    class Runda {
        var trimiseLinii = 0
        var trimiseMarcari = 0
        var ramase = 0
        val anulate = ArrayList<EtichetaAnulata.Refuz>()
        var oprire: Oprire? = null
    }

    /** Păstrează cel puțin [minMs] între două trimiteri consecutive din aceeași rundă. */
    class Pas(private val minMs: Long = 200) {
        private var ultima = 0L
        fun asteapta() {
            // The first call waits nothing because ultima starts at 0.
            val ramas = ultima + minMs - System.currentTimeMillis()
            if (ramas > 0) Thread.sleep(ramas)
            ultima = System.currentTimeMillis()
        }
    }

    /** Clasificarea rezultatului unui apel către server. */
    enum class Fel { OK, TERMINAL, PASTREAZA, RETEA, SERVER, SESIUNE }

    fun fel(r: Result<*>): Fel {
        if (r.isSuccess) return Fel.OK
        // Failures that are not ApiException are classified as PASTREAZA, never as network or
        // server errors.
        val e = r.exceptionOrNull() as? Api.ApiException ?: return Fel.PASTREAZA
        // Codes of zero or less mean no HTTP status came back, which is treated as a network
        // failure.
        if (e.code <= 0) return Fel.RETEA
        return when (e.code) {
            401 -> Fel.SESIUNE
            // 409 cu o operație încă în lucru pe server: se reîncearcă mai târziu
            409 -> if (e.body?.optBoolean("op_in_lucru") == true) Fel.SERVER
                   else Fel.TERMINAL
            400, 404, 422 -> Fel.TERMINAL
            408, 425, 429 -> Fel.SERVER
            else -> if (e.code >= 500) Fel.SERVER else Fel.PASTREAZA
        }
    }

    /**
     * OK, TERMINAL and PASTREAZA also map to RETEA.
     */
    fun oprire(f: Fel) = when (f) {
        Fel.SESIUNE -> Oprire.SESIUNE
        Fel.SERVER -> Oprire.SERVER
        else -> Oprire.RETEA
    }

    // ── stare ──────────────────────────────────────────────────────────────
    private val fir = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "drenor").apply { isDaemon = true }
    }
    private val ruleaza = AtomicBoolean(false)
    private val cerut = AtomicBoolean(false)  // "mai e de lucru"
    private val ascultatori = CopyOnWriteArrayList<(Runda) -> Unit>()

    @Volatile private var pauzaMs = 0L        // cooldown adaptiv (SERVER)
    @Volatile private var nuInainteDe = 0L
    @Volatile private var ultimaRetea = 0L    // ignoră revenirile de rețea mai dese de 2s
    private val programat = AtomicBoolean(false)

    fun asculta(f: (Runda) -> Unit) { ascultatori.addIfAbsent(f) }
    fun nuMaiAsculta(f: (Runda) -> Unit) { ascultatori.remove(f) }

    /** Cât avem pe disc: marcări (PickQueue) + scanări (Offline); 0 la eroare. */
    fun inAsteptare(ctx: Context): Int = runCatching {
        PickQueue.size(ctx) + Offline.numara(ctx)
    }.getOrDefault(0)

    /** Serverul a răspuns: anulează pauza și cere o rundă, doar dacă e ceva de trimis. */
    fun serverulRaspunde(ctx: Context) {
        if (inAsteptare(ctx) == 0) return
        // Clears only the wait deadline, not pauzaMs, so the next SERVER stop keeps doubling from
        // the previous pause.
        nuInainteDe = 0
        cere(ctx, "serverul răspunde")
    }

    /** Cere o rundă de golire. Firul pornește cel mult o dată; celelalte cereri doar marchează [cerut]. */
    fun cere(ctx: Context, motiv: String) {
        val app = ctx.applicationContext
        cerut.set(true)
        if (ruleaza.compareAndSet(false, true)) {
            fir.execute { bucla(app, motiv) }
        }
    }

    /** Rulează runde cât timp există cereri; la ieșire reia dacă a sosit o cerere între timp. */
    private fun bucla(ctx: Context, motiv: String) {
        runCatching {
        while (cerut.getAndSet(false)) {
            // While the breaker is open the request is dropped; only a later cere() (network
            // return, timer, job) starts another round.
            if (Breaker.deschis()) { log("aștept serverul ($motiv)"); break }
            val asteapta = nuInainteDe - System.currentTimeMillis()
            // cerut has already been consumed here; the scheduled callback issues the new request
            // once the pause has passed.
            if (asteapta > 0) { programeaza(ctx, asteapta); break }
            val r = runda(ctx)
            dupaRunda(ctx, r)
        }
        }.onFailure { log("golirea a căzut: ${it.javaClass.simpleName}") }
        ruleaza.set(false)
        // o cerere sosită după ultima verificare a buclei
        if (cerut.get() && !Breaker.deschis() && nuInainteDe <= System.currentTimeMillis())
            cere(ctx, "rămas")
    }

    private fun runda(ctx: Context): Runda {
        val out = Runda()
        // With no token the round stops with SESIUNE without contacting the server.
        if (Prefs.token(ctx).isNullOrBlank()) {
            out.oprire = Oprire.SESIUNE
            out.ramase = inAsteptare(ctx)
            return out
        }
        val pas = Pas()
        Offline.trimite(ctx, pas, out)
        // Marks are sent only if the scans finished without a stop.
        if (out.oprire == null) PickQueue.trimite(ctx, pas, out)
        out.ramase = inAsteptare(ctx)
        return out
    }

    private fun dupaRunda(ctx: Context, r: Runda) {
        if (r.trimiseLinii + r.trimiseMarcari > 0 || r.oprire != null)
            log("runda: ${r.trimiseLinii} linii, ${r.trimiseMarcari} marcări, " +
                "rămase ${r.ramase}${r.oprire?.let { " · oprit: $it" } ?: ""}")
        // pauza se dublează la fiecare oprire SERVER (2s..120s) și se anulează la o rundă reușită
        when (r.oprire) {
            null -> { pauzaMs = 0; nuInainteDe = 0 }
            Oprire.SERVER -> {
                // Doubles on each consecutive SERVER stop: 2000, 4000, 8000 … 64000, then 128000
                // is capped to 120000. Only a round with no stop (null) resets it.
                pauzaMs = (if (pauzaMs == 0L) 2000L else pauzaMs * 2).coerceAtMost(120_000L)
                nuInainteDe = System.currentTimeMillis() + pauzaMs
                programeaza(ctx, pauzaMs)
            }
            else -> {}
        }
        // a rămas de lucru după o oprire: un job cu rețea reia golirea
        if (r.ramase > 0 && r.oprire != null) Job.programeazaAcum(ctx)
        // refuzurile se păstrează doar dacă nu le primește niciun ascultător
        if (r.anulate.isNotEmpty()) {
            // Refusals are written to preferences only when nobody is listening; otherwise they go
            // only to listeners.
            if (ascultatori.isEmpty()) pastreazaRefuzuri(ctx, r.anulate)
        }
        ascultatori.forEach { runCatching { it(r) } }
    }

    /** Cel mult o reprogramare în așteptare la un moment dat. */
    private fun programeaza(ctx: Context, ms: Long) {
        // While one reschedule is pending, later calls are ignored, even those asking for a
        // different delay.
        if (programat.compareAndSet(false, true)) fir.schedule({
            programat.set(false); cere(ctx, "pauză după eroare")
        }, ms, TimeUnit.MILLISECONDS)
    }

    /** Pentru JobService: rulează o rundă pe firul golitor și o așteaptă;
     * întoarce true dacă mai e de lucru (sau dacă așteptarea a eșuat). Blocant. */
    fun ruleazaSincron(ctx: Context): Boolean {
        val app = ctx.applicationContext
        if (inAsteptare(app) == 0) return false
        if (Breaker.deschis()) return true
        // Submitted to the same single thread as bucla, so it never overlaps a running round and
        // may queue behind it.
        val f = fir.submit<Boolean> {
            val r = runda(app)
            dupaRunda(app, r)
            // True only when items remain after a stop. Items left without a stop (queued during
            // the round) give false.
            r.ramase > 0 && r.oprire != null
        }
        // On timeout the task keeps running on fir; returning true only asks the job to be
        // retried.
        return runCatching { f.get(9, TimeUnit.MINUTES) }.getOrElse { true }
    }

    // ── rețeaua a revenit ─────────────────────────────────────────────────
    private val pornit = AtomicBoolean(false)

    /** O singură dată pe proces: ascultă rețeaua, programează jobul periodic și golește ce e pe disc. */
    fun porneste(ctx: Context) {
        val app = ctx.applicationContext
        // Set before registering, so a failed registration is not retried in this process.
        if (!pornit.compareAndSet(false, true)) return
        runCatching {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) = reteaInapoi(app)
                override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) {
                    if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) reteaInapoi(app)
                }
            })
        }
        Job.programeazaPeriodic(app)
        thread(isDaemon = true, name = "drenor-pornire") {
            if (inAsteptare(app) > 0) { Job.programeazaAcum(app); cere(app, "pornire") }
        }
    }

    private fun reteaInapoi(app: Context) {
        val acum = System.currentTimeMillis()
        // onAvailable and the VALIDATED capability callback often fire together; this 2s window
        // collapses them into one round.
        if (acum - ultimaRetea < 2000) return
        ultimaRetea = acum
        Breaker.sondeazaAcum(app)
        if (inAsteptare(app) > 0) cere(app, "rețeaua a revenit")
    }

    // ── refuzuri de la anulare, păstrate până le afișează cineva ─────────
    private const val K_REFUZ = "refuzuri_neafisate"
    private fun pastreazaRefuzuri(ctx: Context, l: List<EtichetaAnulata.Refuz>) {
        val p = ctx.getSharedPreferences("awb", Context.MODE_PRIVATE)
        // An unreadable stored value is replaced by an empty array, so its earlier entries are
        // lost.
        val arr = runCatching { JSONArray(p.getString(K_REFUZ, "[]")) }.getOrDefault(JSONArray())
        l.forEach { arr.put(JSONObject().put("cod", it.cod).put("comanda", it.comanda)
            .put("mesaj", it.mesaj).put("awbNou", it.awbNou ?: "")) }
        p.edit().putString(K_REFUZ, arr.toString()).apply()
    }

    /** Întoarce refuzurile păstrate și le șterge din preferințe. */
    fun refuzuriNeafisate(ctx: Context): List<EtichetaAnulata.Refuz> {
        val p = ctx.getSharedPreferences("awb", Context.MODE_PRIVATE)
        val raw = p.getString(K_REFUZ, null) ?: return emptyList()
        // Removed before parsing, so an unreadable value is discarded and not returned again.
        p.edit().remove(K_REFUZ).apply()
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return List(arr.length()) { arr.optJSONObject(it) }.filterNotNull().map {
            EtichetaAnulata.Refuz(it.optString("cod"), it.optString("comanda"),
                it.optString("mesaj"), it.optString("awbNou").takeIf { s -> s.isNotBlank() })
        }
    }

    internal fun log(m: String) {
    }

    object Job {
        private const val ID_PERIODIC = 63801
        private const val ID_ACUM = 63802
        private fun js(ctx: Context) =
            ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        private fun comp(ctx: Context) = ComponentName(ctx, DrenorJob::class.java)

        /** Periodic la 15 minute, cu rețea, persistent; nu se reprogramează dacă există deja. */
        fun programeazaPeriodic(ctx: Context) = runCatching {
            val s = js(ctx)
            if (s.getPendingJob(ID_PERIODIC) == null) s.schedule(
                JobInfo.Builder(ID_PERIODIC, comp(ctx))
                    .setPeriodic(15 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).build())
        }

        /** Trezire după cel puțin 5s, cu rețea, backoff exponențial de la 30s, persistent. */
        fun programeazaAcum(ctx: Context) = runCatching {
            val s = js(ctx)
            // An existing pending job is kept, so repeated calls do not push its 5s latency
            // further out.
            if (s.getPendingJob(ID_ACUM) == null) s.schedule(
                JobInfo.Builder(ID_ACUM, comp(ctx))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5_000).setBackoffCriteria(30_000,
                        JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true).build())
        }
    }
}
