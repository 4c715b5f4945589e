package ro.norleza.awbscanner

internal class LipsaRestInchideTask(
    private val activity: BatchPickActivity,
    private val code: String,
    private val order: String?,
    private val sku: String?,
) : () -> Unit {
    override fun invoke() {
        // A failure is shown on the screen, since the rest then stays open on the server.
        runCatching { Api.pickRest(activity, code, order.orEmpty(), sku.orEmpty(), "", false, true) }
            .onFailure { activity.runOnUiThread { Feedback.error(activity); activity.toast(it.message ?: "Eroare") } }
    }
}
