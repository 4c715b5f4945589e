/*
 * Zero-argument callback that recomputes the displayed name from the shared brand holder and the
 * perfume field through formularManualActualizeazaNume.
 */
package ro.norleza.awbscanner

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniFormularManualActualizeaza(
    private val brand: Ref.ObjectRef<String?>,
    private val fParfum: EditText,
    private val numeTv: TextView
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        ParfumActiuni.formularManualActualizeazaNume(this.brand, this.fParfum, this.numeTv)
    }
}
