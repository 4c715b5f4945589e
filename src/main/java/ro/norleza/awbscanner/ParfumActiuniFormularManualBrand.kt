/*
 * Brand selection callback that stores the new brand, which may be null, in the shared holder and
 * then refreshes the displayed name.
 */
package ro.norleza.awbscanner

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniFormularManualBrand(
    private val brand: Ref.ObjectRef<String?>,
    private val fParfum: EditText,
    private val numeTv: TextView
) : Lambda<Unit>(1), (String?) -> Unit {
    override fun invoke(element: String?) {
        // The holder must be updated first, because the name refresh reads it.
        this.brand.element = element
        ParfumActiuni.formularManualActualizeazaNume(this.brand, this.fParfum, this.numeTv)
    }
}
