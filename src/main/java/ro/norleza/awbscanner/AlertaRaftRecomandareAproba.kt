/*
 * When invoked with a view, approves the bound id with the value stored in alese, falling back to
 * sugerat when none is stored.
 */
package ro.norleza.awbscanner

import android.view.View

internal class AlertaRaftRecomandareAproba(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val sugerat: Int,
) : (View) -> Unit {
    override fun invoke(view: View) {
        activity.aproba(id, activity.alese[id] ?: sugerat)
    }
}
