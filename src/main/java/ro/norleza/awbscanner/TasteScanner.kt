package ro.norleza.awbscanner

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

/**
 * Scanner pe fundal: intercepteaza rafalele de caractere ale cititorului de coduri
 * (codul + TAB/Enter final), le inghite si le trimite ca un cod complet la
 * terminator sau dupa o pauza scurta.
 *
 * Cand un EditText are focus-ul, tastele nu sunt inghitite si curg normal
 * in EditText.
 */
class TasteScanner(private val peCod: (String) -> Unit) {

    private val sb = StringBuilder()
    private var ultima = 0L
    /**
     * Every swallowed DOWN records its keycode here, so the matching UP is swallowed exactly once.
     */
    private val luate = HashSet<Int>()   // keycode-uri de tastare inghitite (UP-ul corespondent)
    private val h = Handler(Looper.getMainLooper())
    private val laPauza = Runnable { trimite(true) }
    private var faraSufixLa = 0L   // uptimeMillis al ultimului cod trimis fara sufix

    /**
     * Proceseaza un eveniment de tasta. Returneaza TRUE => consumat (inghitit).
     */
    fun tasta(e: KeyEvent, focus: View?): Boolean {
        // Focus pe EditText -> tastele intra normal.
        if (focus is EditText) { sb.setLength(0); h.removeCallbacks(laPauza); return false }

        // UP-urile tastelor inghitite se inghit si ele (pereche), altfel
        // focus-ul primeste UP fara DOWN.
        if (e.action == KeyEvent.ACTION_UP) return luate.remove(e.keyCode)

        // Action MULTIPLE cu keyCode 0 aduce textul in `characters`.
        if (e.action == KeyEvent.ACTION_MULTIPLE && e.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            val chars = e.characters ?: return false
            adauga(e.eventTime); sb.append(chars); return true
        }
        if (e.action != KeyEvent.ACTION_DOWN) return false

        val k = e.keyCode
        if (k == KeyEvent.KEYCODE_TAB || k == KeyEvent.KEYCODE_ENTER ||
            k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (sb.isEmpty()) {
                // Terminator fara cod: inghitit doar daca vine la scurt timp dupa
                // un cod trimis fara sufix (sufix intarziat); altfel e o tasta reala.
                if (e.eventTime - faraSufixLa > SUFIX_TARZIU_MS) return false
                // A late terminator is swallowed. If a code went out on timeout at 10000 ms, Enter
                // at 11200 is swallowed and Enter at 11600 passes through. eventTime and
                // uptimeMillis share the same clock.
                luate.add(k); return true
            }
            // A terminator with a buffered code sends at once and cancels the pending pause send.
            luate.add(k); trimite(false); return true
        }
        // Orice caracter imprimabil = intrare de scaner -> inghitit.
        val ch = e.getUnicodeChar(e.metaState)
        // A zero result means the key has no character. Control characters also fall through to
        // the focused view.
        if (ch > 0 && !Character.isISOControl(ch)) {
            adauga(e.eventTime); sb.appendCodePoint(ch); luate.add(k); return true
        }
        return false
    }

    private fun adauga(t: Long) {
        // A gap over 400 ms discards the partial buffer before appending.
        if (t - ultima > PAUZA_MS) sb.setLength(0)   // rafala noua, curata
        ultima = t
        h.removeCallbacks(laPauza)
        // Reposting on every character makes the send fire 300 ms after the last one.
        h.postDelayed(laPauza, PAUZA_COD_MS)         // pauza scurta = cod complet
    }

    /**
     * Trimite codul adunat. faraSufix=false -> trimis la terminator.
     * faraSufix=true -> trimis la pauza; cere o lungime minima si marcheaza
     * momentul, ca un terminator intarziat sa fie inghitit (SUFIX_TARZIU_MS).
     */
    private fun trimite(faraSufix: Boolean) {
        h.removeCallbacks(laPauza)
        // Trimming turns whitespace-only input into an empty code, which is dropped.
        val c = sb.toString().trim(); sb.setLength(0)
        // Timeout codes shorter than 4 characters are dropped without marking the time, so no
        // later terminator is swallowed for them.
        if (faraSufix) { if (c.length < MIN_FARA_SUFIX) return; faraSufixLa = SystemClock.uptimeMillis() }
        if (c.isEmpty()) return
        HardwareScan.codPrimit()
        peCod(c)
    }

    private companion object {
        /** Pauza dupa ultima tasta dupa care codul se trimite fara sufix. */
        private const val PAUZA_COD_MS = 300L
        /** Interval intre doua caractere > asta = rafala noua (curata buffer-ul). */
        private const val PAUZA_MS = 400L
        /** Cat timp dupa un cod fara sufix se mai inghite un terminator intarziat. */
        private const val SUFIX_TARZIU_MS = 1500L
        /** Lungime minima ca un cod trimis fara sufix (prin timeout) sa fie cod, nu zgomot. */
        private const val MIN_FARA_SUFIX = 4
    }
}
