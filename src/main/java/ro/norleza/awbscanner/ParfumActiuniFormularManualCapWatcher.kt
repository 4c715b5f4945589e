/*
 * Text watcher on the cap field of the manual form. It marks the cap as touched and may copy its
 * number into the flac field through formularManualPune, which receives the shared programatic
 * flag.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

class ParfumActiuniFormularManualCapWatcher(
    private val programatic: Ref.BooleanRef,
    private val capAtinsa: Ref.BooleanRef,
    private val flacAtinse: Ref.BooleanRef,
    private val fCap: EditText,
    private val fFlac: EditText
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Only user edits count; the flac field follows the cap until it is edited itself
        if (!this.programatic.element) {
            this.capAtinsa.element = true
            if (!this.flacAtinse.element) {
                // The trimmed text is parsed. "90" copies 90 into flac, while blank or non-numeric
                // text such as "9a" gives null and leaves flac unchanged.
                val intOrNull = this.fCap.getText().toString().trim().toIntOrNull()
                if (intOrNull != null) {
                    ParfumActiuni.formularManualPune(this.programatic, this.fFlac, intOrNull)
                }
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
