/*
 * Callback that runs activity.deleteShelf when invoked, with no arguments.
 */
package ro.norleza.awbscanner

internal class DeleteShelfAction(private val activity: ShelfViewActivity) : () -> Unit {
    override fun invoke() { activity.deleteShelf() }
}
