package ro.norleza.awbscanner

import android.view.View

/**
 * Click care ignoră tap-urile repetate în fereastra [fereastraMs] (implicit 1.2s), prin Tap.once.
 */
fun View.onClickOnce(fereastraMs: Long = Tap.FEREASTRA_MS, actiune: (View) -> Unit) {
    // Taps that Tap.once rejects are dropped without running [actiune].
    setOnClickListener { v -> if (Tap.once(v, fereastraMs)) actiune(v) }
}

/**
 * Varianta "dezactivat până la gata": la tap dezactivează view-ul și cheamă [actiune]
 * cu o funcție `gata()`; apelul ei reactivează view-ul (pe thread-ul UI, prin post).
 */
fun View.onClickBusy(actiune: (() -> Unit) -> Unit) {
    setOnClickListener { v ->
        if (!Tap.once(v)) return@setOnClickListener
        v.isEnabled = false
        // Re-enabling goes through post, so gata() may be called from a background thread.
        actiune { v.post { v.isEnabled = true } }  // gata() reactivează butonul
    }
}
