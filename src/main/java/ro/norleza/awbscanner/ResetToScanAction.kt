package ro.norleza.awbscanner

/** If no further scan happened since, return to the scan screen. */
internal class ResetToScanAction(private val activity: MainActivity, private val code: String) : () -> Unit {
    /**
     * Does nothing once currentCode no longer equals the code captured here.
     */
    override fun invoke() {
        // no further scan happened since → return to the scan screen
        if (activity.currentCode == code) activity.resetToScan()
    }
}
