/*
 * Text watcher that recomputes the displayed name after every change, combining the shared brand
 * holder with the perfume field through formularManualActualizeazaNume.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ParfumActiuniFormularManualNumeWatcher(
    private val brand: Ref.ObjectRef<String?>,
    private val fParfum: EditText,
    private val numeTv: TextView
) : TextWatcher {

    /**
     * This runs for both user and code-driven edits, because unlike the cap and flac watchers it
     * does not check the programatic flag.
     */
    override fun afterTextChanged(s: Editable?) {
        ParfumActiuni.formularManualActualizeazaNume(this.brand, this.fParfum, this.numeTv)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
