/*
 * A private function object whose invoke does nothing, usable as a no-op callback.
 */
package ro.norleza.awbscanner

private object EmptyAction : () -> Unit { override fun invoke() {} }
