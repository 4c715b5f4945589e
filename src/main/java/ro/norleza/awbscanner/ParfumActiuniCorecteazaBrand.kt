/*
 * Callback that stores the chosen brand in the shared holder it was given, turning null into an
 * empty string.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniCorecteazaBrand(
    private val brand: Ref.ObjectRef<String>
) : Lambda<Unit>(1), (String?) -> Unit {
    override fun invoke(s: String?) {
        this.brand.element = s ?: ""
    }
}
