package ro.norleza.awbscanner

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Handler de eroare: reactivează butonul, generează un cid nou dacă eroarea
// nu e de rețea și afișează eroarea.
internal class FormularManualTrimiteEroare(
    private val adauga: Ref.ObjectRef<View>,
    private val cid: Ref.ObjectRef<String>,
    private val actiuni: ParfumActiuni,
    private val eroareTv: TextView
) : (Api.ApiException, () -> Unit) -> Unit {
    override fun invoke(e: Api.ApiException, unused: () -> Unit) {
        // The button ref must be set before any error arrives, or this throws as an unset lateinit
        // would.
        val btnAdauga = adauga.element
            ?: throw UninitializedPropertyAccessException("lateinit property adauga has not been initialized")
        ParfumStil.activ(btnAdauga, true)
        // Eroare care nu e de rețea (cod != -1): următoarea trimitere folosește un cid nou.
        if (e.code != -1) {
            // Network errors (-1) keep the current cid, so a resend reuses it.
            cid.element = Parfum.cid()
            Feedback.error(actiuni.a)
        }
        ParfumActiuni.formularManualArata(eroareTv, e.message ?: "Eroare")
    }
}
