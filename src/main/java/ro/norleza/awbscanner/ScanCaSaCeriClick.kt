/*
 * View click handler that calls dialogScanCereri and ignores the view.
 */
package ro.norleza.awbscanner

import android.view.View

internal class ScanCaSaCeriClick(private val activity: AlertaRaftActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.dialogScanCereri()
    }

}
