/*
 * Stores a value into the shared IntRef that CutiiGetter reads.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Ref

internal class CutiiSetter(private val cutii: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(newValue: Int) {
        cutii.element = newValue
    }
}
