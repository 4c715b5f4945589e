/*
 * Deferred call that passes cul to activity.eliberez.
 */
package ro.norleza.awbscanner

internal class AntetGrupEliberezAction(
    private val activity: AlertaRaftActivity,
    private val cul: String
) : () -> Unit {

    override fun invoke() {
        activity.eliberez(cul)
    }
}
