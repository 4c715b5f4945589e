/*
 * Predicate that is true when a string equals ales(), which is read again on each call.
 */
package ro.norleza.awbscanner

    internal class ParfumuriChipFiltru(
        private val ales: () -> String
    ) : (String) -> Boolean {
        override fun invoke(it: String) = it == ales()
    }
