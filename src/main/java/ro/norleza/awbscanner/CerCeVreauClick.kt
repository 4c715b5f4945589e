/*
 * View click handler that calls deschideCer with an empty string.
 */
package ro.norleza.awbscanner

import android.view.View

internal class CerCeVreauClick(private val activity: AlertaRaftActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        activity.deschideCer("")
    }

}
