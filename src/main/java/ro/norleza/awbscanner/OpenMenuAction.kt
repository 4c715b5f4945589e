package ro.norleza.awbscanner

import android.content.Intent

internal class OpenMenuAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Starts MenuActivity on top; this activity stays in the back stack.
     */
    override fun invoke() { activity.startActivity(Intent(activity, MenuActivity::class.java)) }
}
