/*
 * Callback that writes the selected type string into the shared holder it was given.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniCorecteazaTip(
    private val tip: Ref.ObjectRef<String>
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) {
        this.tip.element = it
    }
}
