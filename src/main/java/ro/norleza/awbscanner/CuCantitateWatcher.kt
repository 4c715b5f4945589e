/*
 * After each edit, calls cuCantitateActualizeaza with the stock and remaining values fixed when
 * the watcher was built.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

/** Watcher care recalculează informația la fiecare modificare a textului. */
class CuCantitateWatcher(
    private val info: TextView,
    private val stoc: Int,
    private val ramas: Int,
    private val camp: EditText,
) : TextWatcher {
    /**
     * The two earlier callbacks stay empty; only the finished text is used.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {
        cuCantitateActualizeaza(info, stoc, ramas, camp)
    }
}
