/*
 * Order is fixed: picks are cleared, success feedback plays, then the caller's gata runs before
 * redraw, so gata sees the cleared picks and its changes appear in the redrawn list.
 */
package ro.norleza.awbscanner

// debifează toate articolele din agg, apoi redesenează lista
internal class HeaderGataHandler(
    private val agg: List<BatchPickActivity.Agg>,
    private val activity: BatchPickActivity,
) : (() -> Unit) -> Unit {
    override fun invoke(gata: () -> Unit) {
        for (a in agg) {
            BatchStore.pickedSkus.remove(a.cheie)
        }
        Feedback.ok(activity)
        gata()
        activity.redraw()
    }
}
