package ro.norleza.awbscanner

import android.os.SystemClock
import android.view.View

/**
 * Anti-dublu-tap pe butoane. Blocheaza re-tap-urile pe acelasi view
 * mai dese decat fereastra (ms).
 */
object Tap {
    const val FEREASTRA_MS = 1200L
    private val ultimul = HashMap<Int, Long>()

    fun once(v: View, fereastraMs: Long = FEREASTRA_MS): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The key is the hash code, so views with equal hashes share one window.
        val key = v.hashCode()
        val last = ultimul[key] ?: 0L
        // Taps within 1200 ms are rejected. A rejected tap does not restart the window.
        if (now - last < fereastraMs) return false
        ultimul[key] = now
        return true
    }
}
