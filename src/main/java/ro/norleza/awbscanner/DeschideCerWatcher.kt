/*
 * Text watcher that debounces edits: each change cancels the pending runnable and posts it again
 * 350 ms later, so it runs once typing pauses.
 */
package ro.norleza.awbscanner

import android.text.Editable
import android.text.TextWatcher

/** Amana rularea cu 350ms dupa fiecare schimbare — amanarea trecuta se anuleaza. */
internal class DeschideCerWatcher(
    private val activity: AlertaRaftActivity,
    private val amanare: Runnable,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Removing it first keeps only one run pending.
        activity.ui.removeCallbacks(amanare)
        activity.ui.postDelayed(amanare, 350)
    }
}
