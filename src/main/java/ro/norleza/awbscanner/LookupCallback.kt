/*
 * Passes each received code straight to the activity's lookup.
 */
package ro.norleza.awbscanner

internal class LookupCallback(
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(it: String) = activity.lookup(it)
}
