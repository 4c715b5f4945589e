/*
 * Function value that forwards each call to the reincearca callback.
 */
package ro.norleza.awbscanner

    internal class ParfumuriEroareReincearca(
        private val reincearca: () -> Unit
    ) : () -> Unit {
        override fun invoke() = reincearca()
    }
