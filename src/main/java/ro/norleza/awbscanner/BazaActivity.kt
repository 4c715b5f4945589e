package ro.norleza.awbscanner

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent

import androidx.appcompat.app.AppCompatActivity

/**
 * Baza tuturor ecranelor: aplică tema activă, reface ecranul când tema s-a schimbat,
 * primește scanările hardware și ignoră pornirile repetate ale aceluiași ecran.
 */
open class BazaActivity : AppCompatActivity() {

    private var semnatura = ""
    private val taste = TasteScanner { cod ->
        HardwareScan.ascultator(this)?.invoke(cod)
    }

    // Tema trebuie pusă ÎNAINTE de super.onCreate.
    override fun onCreate(savedInstanceState: Bundle?) {
        // o eroare la aplicarea temei nu trebuie să oprească ecranul
        try { setTheme(Teme.stil(Prefs.accent(this))) } catch (_: Throwable) {}
        // Taken before super.onCreate so onRestart can detect a theme change made while this
        // screen was stopped.
        semnatura = semnaturaTemei()
        super.onCreate(savedInstanceState)
    }
    /**
     * If any part throws, the signature is empty and onRestart never recreates.
     */
    private fun semnaturaTemei(): String = runCatching {
        // accentul, tema, evenimentul activ și culorile lui
        Prefs.accent(this) + "|" + Prefs.theme(this) + "|" + TemeEveniment.activa(this)?.id +
            "|" + TemeEveniment.culoriActive(this)
    }.getOrDefault("")

    /** Tema aplicată se poate schimba doar cu recreate(). */
    override fun onRestart() {
        super.onRestart()
        if (semnatura.isNotEmpty() && semnatura != semnaturaTemei()) recreate()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        runCatching { TemeEveniment.picteazaAntete(this) }
    }

    /** Tastele scannerului se preiau doar cand ecranul are un ascultator de scanare. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Without a listener, keys go through normal dispatch untouched.
        if (HardwareScan.ascultator(this) != null && taste.tasta(event, currentFocus)) return true
        return super.dispatchKeyEvent(event)
    }

    /** Pornirile identice foarte apropiate în timp sunt ignorate. */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (repetare(intent)) return
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * Shared by all screens, so starting the same target from any screen within 900 ms is dropped.
     */
    private companion object {
        var ultimaClipa = 0L
        var ultimaTinta: String? = null
        /** Ecranele care pot fi pornite repetat. */
        val SCUTITE = setOf(CameraScanActivity::class.java.name)
        const val FEREASTRA_MS = 900L
        fun repetare(intent: Intent): Boolean {
            // An intent with neither component nor action is never suppressed.
            val tinta = intent.component?.className ?: intent.action ?: return false
            if (tinta in SCUTITE) return false
            // elapsedRealtime is unaffected by wall-clock changes.
            val now = SystemClock.elapsedRealtime()
            // A dropped start does not refresh the time, so the window counts from the last start
            // that went through.
            if (tinta == ultimaTinta && now - ultimaClipa < FEREASTRA_MS) return true
            ultimaTinta = tinta
            ultimaClipa = now
            return false
        }
    }
}
