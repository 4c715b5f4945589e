/*
 * Reads the shared box counter each time it is called.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Ref

internal class CutiiGetter(private val cutii: Ref.IntRef) : () -> Int {
    override fun invoke(): Int = cutii.element
}
