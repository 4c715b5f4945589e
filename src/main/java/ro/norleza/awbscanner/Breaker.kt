package ro.norleza.awbscanner

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Circuit-breaker-ul comun: un esec deschide clapa pentru [DESCHIS_MS] si
 * porneste sonda (Api.sonda), care verifica la fiecare [PAUZA_SONDA_MS] daca
 * serverul raspunde. Cand raspunde, clapa se inchide si Drenorul e anuntat.
 *
 * 0 in [panaLa] = clapa e inchisa.
 */
object Breaker {

    /** Cat tine clapa fara sonda reusita. */
    private const val DESCHIS_MS = 30_000L

    /** Cadenta sondei, cat Breaker-ul e deschis. */
    private const val PAUZA_SONDA_MS = 3_000L

    /** Pana cand clapa ramane deschisa. */
    @Volatile private var panaLa = 0L

    /** De ce s-a deschis clapa. */
    @Volatile var motiv: String = ""
        private set

    /**
     * With panaLa at 0 this is always false.
     */
    fun deschis(): Boolean = System.currentTimeMillis() < panaLa

    /**
     * Ascultatorii starii: true = clapa s-a deschis, false = s-a inchis.
     */
    private val ascultatori = CopyOnWriteArrayList<(Boolean) -> Unit>()
    fun asculta(f: (Boolean) -> Unit) { ascultatori.addIfAbsent(f) }
    fun nuMaiAsculta(f: (Boolean) -> Unit) { ascultatori.remove(f) }

    private val sondaPornita = AtomicBoolean(false)

    /**
     * Daca ascultatorii au fost anuntati de deschidere.
     */
    private val anuntat = AtomicBoolean(false)

    /**
     * Apel la fiecare esec: deschide clapa (anunta la prima deschidere) si
     * porneste sonda daca nu ruleaza deja.
     */
    fun esec(ctx: Context, de: String) {
        // max keeps a later deadline, already set by the probe, from being shortened.
        panaLa = max(panaLa, System.currentTimeMillis() + DESCHIS_MS)
        // Only the first failure since the last close records motiv and notifies. Later failures
        // just extend the window.
        if (anuntat.compareAndSet(false, true)) {
            motiv = de
            log("deschis: $de")
            anunta(true)
        }
        pornesteSonda(ctx.applicationContext)
    }

    /** Serverul raspunde: clapa se inchide. */
    fun succes(ctx: Context) {
        if (panaLa == 0L && !anuntat.get()) return
        panaLa = 0L
        // Only one concurrent caller wins this exchange, so listeners and Drenor are told once per
        // closing.
        if (anuntat.compareAndSet(true, false)) {
            log("închis")
            anunta(false)
            // Drenorul afla ca serverul raspunde din nou
            Drenor.serverulRaspunde(ctx.applicationContext)
        }
    }

    /** Backend-ul e raportat căzut: clapa se deschide (sau se prelungește). */
    fun impins(ctx: Context) = esec(ctx, "backend căzut")

    /** Răspunsul descrie o stare așteptată: serverul merge, clapa se închide (sonda anunță). */
    fun rezolvat() { panaLa = 0L }

    /** Avertisment trimis de server în `_toast`. */
    fun avertisment(ctx: Context, ramase: Int, host: String) {
        val app = ctx.applicationContext
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            runCatching { android.widget.Toast.makeText(app, "$host: mai sunt $ramase", android.widget.Toast.LENGTH_SHORT).show() }
        }
    }

    /** Un 2xx verificat și bun. */
    fun validat(ctx: Context) = succes(ctx)

    /**
     * "Verifica acum" - daca clapa e deschisa, sonda ruleaza fara pauza initiala.
     */
    fun sondeazaAcum(ctx: Context) {
        if (!deschis()) return
        // If a probe thread is already running, this has no effect and that thread keeps its own
        // pause.
        pornesteSonda(ctx.applicationContext, imediat = true)
    }

    private fun pornesteSonda(app: Context, imediat: Boolean = false) {
        // At most one probe thread runs at a time.
        if (!sondaPornita.compareAndSet(false, true)) return
        thread(name = "breaker-sonda", isDaemon = true) {
            var inceput = true
            try {
                while (deschis()) {
                    if (!inceput || !imediat) Thread.sleep(PAUZA_SONDA_MS)
                    inceput = false
                    // The window may have been closed by succes() during the sleep.
                    if (!deschis()) break
                    if (Api.sonda(app)) {
                        // This closes the window without notifying anyone. The finally block
                        // announces the close through succes().
                        panaLa = 0
                        break
                    }
                    // inca jos: fereastra se mai prelungeste
                    panaLa = max(panaLa, System.currentTimeMillis() + DESCHIS_MS)
                }
            } catch (e: InterruptedException) {
                // intrerupta: starea se verifica mai jos
            } finally {
                // The flag must be cleared before restarting, or the compareAndSet in
                // pornesteSonda would refuse.
                sondaPornita.set(false)
                if (deschis()) pornesteSonda(app)  // clapa inca deschisa: sonda reporneste
                else if (anuntat.get()) succes(app)  // clapa s-a inchis: se anunta inchiderea
            }
        }
    }

    /**
     * A throwing listener does not stop the others or the caller. Listeners run on the caller's
     * thread, which is the probe thread for a close coming from the finally block.
     */
    private fun anunta(deschis: Boolean) = ascultatori.forEach {
        runCatching { it(deschis) }
    }

    private fun log(m: String) {
        if (BuildConfig.DEBUG) Log.d("Breaker", m)
    }
}
