package ro.norleza.awbscanner

import android.view.View

internal class CerCeVreauClick(private val activity: AlertaRaftActivity) {
    operator fun invoke(it: View) {
        // Always passes an empty string; the clicked view is unused.
        activity.deschideCer("")
    }

}
