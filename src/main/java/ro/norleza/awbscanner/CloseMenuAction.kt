package ro.norleza.awbscanner

internal class CloseMenuAction(private val activity: MenuActivity) : () -> Unit {
    /**
     * Finishes only MenuActivity, returning to the activity beneath it.
     */
    override fun invoke() = activity.finish()
}
