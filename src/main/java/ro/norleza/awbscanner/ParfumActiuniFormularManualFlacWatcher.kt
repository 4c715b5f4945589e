/*
 * Marks the flac field as touched on any edit made while the programatic flag is false. After
 * that, the cap watcher and the type callback stop overwriting flac.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class ParfumActiuniFormularManualFlacWatcher(
    private val programatic: Ref.BooleanRef,
    private val flacAtinse: Ref.BooleanRef
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // Writes made while the flag is set do not count as user edits.
        if (!this.programatic.element) {
            this.flacAtinse.element = true
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
