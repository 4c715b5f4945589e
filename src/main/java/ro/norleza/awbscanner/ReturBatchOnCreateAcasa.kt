/*
 * Passes the held activity to the top-level acasa function when invoked.
 */
package ro.norleza.awbscanner

class ReturBatchOnCreateAcasa(private val activity: ReturBatchActivity) : () -> Unit {
    override fun invoke() {
        acasa(activity)
    }
}
