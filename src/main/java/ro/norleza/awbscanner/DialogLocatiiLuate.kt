/*
 * Reads the current value of the shared luate counter at each call.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Ref

internal class DialogLocatiiLuate(private val luate: Ref.IntRef) : () -> Int {
    override fun invoke(): Int = luate.element
}
