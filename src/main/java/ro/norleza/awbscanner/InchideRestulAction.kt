package ro.norleza.awbscanner

internal class InchideRestulAction(
    private val activity: MainActivity,
    private val awb: String,
    private val order: String,
    private val sku: String,
) : () -> Unit {
    override fun invoke() {
        // A failure goes to the caller, which shows it in place of the success message.
        Api.pickRest(activity, awb, order, sku, sari = true)
    }
}
