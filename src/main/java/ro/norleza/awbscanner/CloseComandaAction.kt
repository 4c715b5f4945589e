package ro.norleza.awbscanner

/** Close the shown order, if its card is visible. */
internal class CloseComandaAction(private val activity: MainActivity) : () -> Unit {
    /**
     * INVISIBLE and GONE both skip, so a hidden card is never closed.
     */
    override fun invoke() { if (activity.b.card.visibility == android.view.View.VISIBLE) activity.inchideComanda() }
}
