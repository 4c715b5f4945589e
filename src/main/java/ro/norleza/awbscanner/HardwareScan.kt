/*
 * Receives barcodes that built-in hardware scanners send as broadcast intents, and can start a
 * scan by calling a ScanManager class through reflection. register() wraps the caller's callback
 * so that each delivered code first runs codPrimit(). declanseaza() opens a decode session, sets
 * sesiune and schedules opritor on the main looper. codPrimit() closes that session once, either
 * when a code arrives or when the SESIUNE_MS window runs out.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.WeakHashMap

object HardwareScan {

    /**
     * Action-urile broadcast pe care scanerele hardware le folosesc
     * pentru codul scanat de modulul intern.
     */
    private val ACTIONS = listOf(
        "android.intent.ACTION_DECODE_DATA",
        "com.android.server.scannerservice.broadcast",
        "urovo.rcv.message",
        "scan.rcv.message",
        "com.ubx.datacollection.SCAN",
    )

    /** Extrage codul de bare din orice broadcast OEM (sau null). */
    fun codeOf(i: Intent): String? = (i.getStringExtra("barcode_string")
        ?: i.getStringExtra("scannerdata")
        ?: i.getStringExtra("SCAN_BARCODE1")
        ?: i.getStringExtra("data")
        ?: i.getStringExtra("value")
        // fallback generic: orice extra String care semana a cod de bare
        ?: i.extras?.keySet()?.asSequence()
            ?.mapNotNull { runCatching { i.extras?.getString(it) }.getOrNull() }
            ?.firstOrNull { it.trim().length in 4..64 && it.any(Char::isLetterOrDigit) })
        ?.trim()?.takeIf { it.isNotBlank() }

    /** Ascultatorii inregistrati, cate unul per activity. */
    private val ascultatori = WeakHashMap<Activity, (String) -> Unit>()

    /** Ascultatorul inregistrat pentru activity-ul dat (sau null). */
    fun ascultator(activity: Activity): ((String) -> Unit)? = ascultatori[activity]

    /** Porneste ascultarea broadcast pentru un activity. */
    fun register(activity: Activity, onCode: (String) -> Unit): BroadcastReceiver {
        // Closing the session before the code is handed on stops decoding and cancels the pending
        // timer as soon as a scan succeeds.
        val livrare: (String) -> Unit = { cod -> codPrimit(); onCode(cod) }
        // The map has weak keys, so registering again for the same activity replaces its callback,
        // and an entry goes once its activity is garbage-collected.
        ascultatori[activity] = livrare
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                intent ?: return
                // Intents with no usable code, where codeOf returns null, are dropped without
                // calling the callback.
                codeOf(intent)?.let(livrare)
            }
        }
        val filt = IntentFilter().apply { ACTIONS.forEach { addAction(it) } }
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
        ContextCompat.registerReceiver(activity, r, filt, ContextCompat.RECEIVER_EXPORTED)
        return r
    }

    fun unregister(activity: Activity, receiver: BroadcastReceiver?) {
        ascultatori.remove(activity)
        // runCatching absorbs the exception thrown when the receiver is no longer registered, so
        // unregistering twice is harmless.
        receiver?.let { runCatching { activity.unregisterReceiver(it) } }
    }

    // ─── Declansarea scanerului ─────────────────────────────────────────────
    /** Instanta sistem Urovo (android.device.ScanManager). */
    private var urovo: Any? = null
    /** Sesiune decode deschisa? Setat doar de declanseaza() cand reuseste. */
    private var sesiune: Boolean = false
    /** Durata maxima a unei sesiuni de decodare, dupa care se apeleaza stopDecode. */
    private const val SESIUNE_MS = 8_000L
    private val h: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val opritor = Runnable { codPrimit() }

    /**
     * Declanseaza modulul hardware prin reflectie pe ScanManager.
     * Incearca stopDecode() si o noua pornire daca prima startDecode() esueaza.
     * Intoarce true doar daca a pornit realmente.
     */
    fun declanseaza(): Boolean {
        // After the first successful construction the instance is reused. If the class is absent
        // or construction throws, the method returns false and tries again on the next call.
        val m = urovo ?: runCatching {
            Class.forName("android.device.ScanManager").getDeclaredConstructor().newInstance()
        }.getOrNull()?.also { urovo = it } ?: return false
        return runCatching {
            val cls = m.javaClass
            // Modulul trebuie deschis inainte de a fi folosit.
            val deschis = (cls.getMethod("getScannerState").invoke(m) == true) ||
                    (cls.getMethod("openScanner").invoke(m) == true)
            if (!deschis) return false
            // Comparing with true treats a null or non-Boolean result as a failure.
            var ok = cls.getMethod("startDecode").invoke(m) == true
            if (!ok) {
                // o decodare ramasa pornita blocheaza startDecode → oprire si reincercare.
                cls.getMethod("stopDecode").invoke(m)
                ok = cls.getMethod("startDecode").invoke(m) == true
            }
            if (ok) {
                sesiune = true
                // fereastra de scanare: stopDecode dupa SESIUNE_MS (sau imediat la codPrimit).
                h.removeCallbacks(opritor)
                h.postDelayed(opritor, SESIUNE_MS)
            }
            // Any reflection exception, such as a missing method, makes getOrDefault return false.
            ok
        }.getOrDefault(false)
    }

    /**
     * Inchide sesiunea de decodare deschisa: apelat la primirea unui cod
     * sau la expirarea ferestrei de scanare.
     */
    fun codPrimit() {
        // With no open session, for example a code from a scan this object did not start,
        // stopDecode is not called.
        if (!sesiune) return
        sesiune = false
        h.removeCallbacks(opritor)
        // sesiune consumata: urmatoarea scanare re-deschide modulul cu startDecode.
        urovo?.let { runCatching { it.javaClass.getMethod("stopDecode").invoke(it) } }
    }
}
