package ro.norleza.awbscanner

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Sunetul incorporat pe eveniment (meniu): alegi evenimentul, apoi sunetul din Biblioteca (cu mostră). */
class SunetEvenimentAction(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        val a = activity
        AlertDialog.Builder(a).setTitle("Sunet pentru…")
            .setItems(Personal.EVENIMENTE.map { "${it.eticheta}: ${Biblioteca.eticheta(Personal.sunet(a, it.cheie)) ?: "standard"}" }.toTypedArray()) { _, i ->
                val ev = Personal.EVENIMENTE[i]
                val chei = listOf("") + Biblioteca.TOATE.map { "lib:" + it.nume }
                val nume = listOf("Standard") + Biblioteca.TOATE.map { it.eticheta }
                AlertDialog.Builder(a).setTitle(ev.eticheta)
                    .setSingleChoiceItems(nume.toTypedArray(), chei.indexOf(Personal.sunet(a, ev.cheie) ?: "").coerceAtLeast(0)) { d, j ->
                        d.dismiss(); Personal.setSunet(a, ev.cheie, chei[j])
                        if (j > 0) Biblioteca.canta(a, chei[j])
                    }.show()
            }.show()
    }
}
