package ro.norleza.awbscanner

/** Cititorul de coduri al ecranului principal: trimite codul la lookup. */
internal class LookupForwarder(private val activity: MainActivity) : (String) -> Unit {
    /**
     * Forwards every code unchanged to activity.lookup.
     */
    override fun invoke(code: String) { activity.lookup(code) }
}
