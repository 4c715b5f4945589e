/*
 * Type selection callback for the manual form. It stores the type, then refreshes the cap and flac
 * defaults, but only in fields the user has not edited.
 */
package ro.norleza.awbscanner

import android.widget.EditText
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniFormularManualTip(
    private val tip: Ref.ObjectRef<String>,
    private val capAtinsa: Ref.BooleanRef,
    private val fCap: EditText,
    private val flacAtinse: Ref.BooleanRef,
    private val programatic: Ref.BooleanRef,
    private val fFlac: EditText
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(t: String) {
        this.tip.element = t
        // Default cap depends on the chosen type, unless the user already edited it
        if (!this.capAtinsa.element) {
            // "albastru" sets the cap to 120, and every other type sets it to 90.
            ParfumActiuni.formularManualPune(this.programatic, this.fCap, if (t == "albastru") 120 else 90)
        }
        // Flac copies the cap's current value, whether it was just defaulted or typed by the user.
        // For example, choosing albastru with both fields untouched sets both to 120.
        if (!this.flacAtinse.element) {
            val intOrNull = this.fCap.getText().toString().trim().toIntOrNull()
            if (intOrNull != null) {
                ParfumActiuni.formularManualPune(this.programatic, this.fFlac, intOrNull)
            }
        }
    }
}
