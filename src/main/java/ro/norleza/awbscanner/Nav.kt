package ro.norleza.awbscanner

import android.app.Activity
import android.content.Intent

/** Inapoi la MainActivity (instanta existenta, fara a o recrea) si inchide activitatea curenta. */
fun Activity.acasa() {
    // CLEAR_TOP closes activities above MainActivity; SINGLE_TOP reuses it via onNewIntent.
    startActivity(
        Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
    finish()
}

/** Aceeași întoarcere acasă, în forma în care o cheamă ecranele: acasa(this). */
@JvmName("acasaDin")
fun acasa(a: Activity) = a.acasa()
