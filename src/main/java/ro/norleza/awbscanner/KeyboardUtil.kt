/*
 * Extension for an Activity's touch dispatch. On a press outside the focused EditText's visible
 * bounds, it hides the soft keyboard and clears that field's focus unless keepFocus is set.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Închide tastatura dacă atingerea s-a făcut în afara EditText-ului curent.
 * Apelează din dispatchTouchEvent() al fiecărei Activity.
 */
fun Activity.dismissKeyboardIfOutside(ev: MotionEvent, keepFocus: Boolean = false) {
    // Only the initial press is checked, so moves and lifts pass through untouched.
    if (ev.action != MotionEvent.ACTION_DOWN) return
    val focused = currentFocus as? EditText ?: return
    val rect    = Rect().also { focused.getGlobalVisibleRect(it) }
    if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(focused.windowToken, 0)
        if (!keepFocus) focused.clearFocus()
    }
}
