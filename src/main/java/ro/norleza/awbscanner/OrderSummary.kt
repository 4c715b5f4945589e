/*
 * Builds an entry's box-progress text, using key when order is blank.
 */
package ro.norleza.awbscanner

internal object OrderSummary : (BEntry) -> CharSequence {
    override fun invoke(e: BEntry) =
        "${e.order.ifBlank { e.key }}: scanate ${e.cutiiVazute.size} din ${e.cutieDin} cutii"
}
