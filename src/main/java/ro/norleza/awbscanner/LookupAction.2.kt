package ro.norleza.awbscanner

internal class LookupAction(private val activity: MainActivity) : (String) -> Unit {
    /**
     * Forwards every code unchanged to activity.lookup.
     */
    override fun invoke(code: String) { activity.lookup(code) }
}
