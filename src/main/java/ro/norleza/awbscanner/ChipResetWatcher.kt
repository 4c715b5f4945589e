/*
 * Clears the shared chip base to -1 after any text edit unless byChip is set. The two refs can be
 * read and written by whatever code also holds them.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher

private class ChipResetWatcher(
    private val byChip: kotlin.jvm.internal.Ref.BooleanRef,
    private val chipBase: kotlin.jvm.internal.Ref.IntRef,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Edits made while byChip is true keep the stored chip base.
        if (!byChip.element) chipBase.element = -1
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
