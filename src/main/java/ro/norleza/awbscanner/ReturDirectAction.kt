package ro.norleza.awbscanner

/**
 * Trimite pick-ul pentru un retur direct; dacă trimiterea eșuează, îl pune în
 * coada offline cu același id de operație.
 */
internal class ReturDirectAction(
    private val activity: MainActivity,
    private val codTrimis: String,
    private val cmdTrimisa: String,
    private val sku: String,
    private val numarTrimis: Int,
) : () -> Unit {
    override fun invoke() {
        // The queued fallback reuses this opId, so both attempts carry one operation id.
        val opId = Api.opNou()
        val trimis = runCatching {
            Api.pickItem(
                activity, codTrimis.ifBlank { cmdTrimisa }, sku.lowercase(),
                numarTrimis + 1, cmdTrimisa, opId,
            )
        }
        if (trimis.isFailure) {
            Offline.queuePick(activity, codTrimis, cmdTrimisa, sku.lowercase(),
                numarTrimis + 1, opId)
            activity.runOnUiThread { activity.arataInAsteptare() }
        }
    }
}
