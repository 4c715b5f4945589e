/*
 * Each invocation builds a new HelperAles bound to the held activity.
 */
package ro.norleza.awbscanner

/** Creeaza HelperAles pentru activitate. */
internal class HelperAlesFactory(private val activity: AlertaRaftActivity) : () -> HelperAles {
    override fun invoke(): HelperAles = HelperAles(activity)
}
