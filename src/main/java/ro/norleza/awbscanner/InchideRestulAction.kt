package ro.norleza.awbscanner

internal class InchideRestulAction(
    private val activity: MainActivity,
    private val awb: String,
    private val order: String,
    private val sku: String,
) : () -> Unit {
    override fun invoke() {
        // Any failure is swallowed; no feedback or UI update follows either way.
        runCatching { Api.pickRest(activity, awb, order, sku, sari = true) }
    }
}
