package ro.norleza.awbscanner

internal class LipsaRestInchideTask(
    private val activity: BatchPickActivity,
    private val code: String,
    private val order: String?,
    private val sku: String?,
) : () -> Unit {
    override fun invoke() {
        // Failure is swallowed, so the caller gets no result or feedback.
        runCatching { Api.pickRest(activity, code, order.orEmpty(), sku.orEmpty(), "", false, true) }
    }
}
