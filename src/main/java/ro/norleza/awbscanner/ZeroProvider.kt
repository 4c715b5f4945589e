/*
 * A () -> Int singleton that returns 0 on every call.
 */
package ro.norleza.awbscanner

internal object ZeroProvider : () -> Int {
    override fun invoke(): Int = 0
}
