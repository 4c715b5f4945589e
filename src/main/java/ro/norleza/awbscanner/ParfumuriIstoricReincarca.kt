/*
 * Reloads the activity's history, always calling incarcaIstoric with true.
 */
package ro.norleza.awbscanner

    internal class ParfumuriIstoricReincarca(
        private val activity: ParfumuriActivity
    ) : () -> Unit {
        override fun invoke() = activity.incarcaIstoric(true)
    }
