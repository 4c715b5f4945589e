package ro.norleza.awbscanner

import android.widget.CheckBox
import android.widget.Toast

/** Saves the changed guard settings and reports how many were saved. */
internal class ShowSettingsSaveAction(
    private val cbGlobal: CheckBox,
    private val global: Boolean,
    private val activity: MenuActivity,
    private val randuri: ArrayList<Triple<String, CheckBox, Boolean>>
) : () -> Unit {
    override fun invoke() {
        // Only boxes that differ from their original are sent; a failure is counted and the rest
        // still run.
        var ok = 0; var err = 0
        // global
        if (cbGlobal.isChecked != global) {
            runCatching { Api.setScanSetting(activity, "pick_complete_guard", cbGlobal.isChecked) }
                .onSuccess { ok++ }.onFailure { err++ }
        }
        // per row
        for ((sz, cb, orig) in randuri) {
            if (cb.isChecked == orig) continue
            runCatching { Api.setScanSetting(activity, "pick_guard:$sz", cb.isChecked) }
                .onSuccess { ok++ }.onFailure { err++ }
        }
        // The toast is posted to the UI thread, so invoke can run on a worker.
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                when {
                    // Failures take precedence, e.g. "2 salvate, 1 eșuate".
                    err > 0 -> "$ok salvate, $err eșuate"
                    ok == 0 -> "Nimic de schimbat"
                    else -> "✓ $ok setări salvate"
                }, Toast.LENGTH_SHORT
            ).show()
        }
    }
}
