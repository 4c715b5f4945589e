/*
 * Adapts the activity's cauta call into a no-argument function value.
 */
package ro.norleza.awbscanner

    internal class ParfumuriCautaAction(
        private val activity: ParfumuriActivity
    ) : () -> Unit {
        override fun invoke() = activity.cauta()
    }
