/*
 * Reloads the activity's locations for the tip fixed at construction.
 */
package ro.norleza.awbscanner

    internal class ParfumuriLocatiiReincarca(
        private val activity: ParfumuriActivity, private val tip: String
    ) : () -> Unit {
        override fun invoke() = activity.incarcaLocatii(tip)
    }
