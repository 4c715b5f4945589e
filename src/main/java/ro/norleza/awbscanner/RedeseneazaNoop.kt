/*
 * A shared () -> Unit singleton whose invocation does nothing.
 */
package ro.norleza.awbscanner

internal object RedeseneazaNoop : () -> Unit {
    override fun invoke() {}
}
