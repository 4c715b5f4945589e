/*
 * Callback that takes a string and passes it unchanged to primesteDestinatie on the captured
 * instance.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda

internal class ParfumActiuniAlegeDestinatieTaste(
    private val parfum: ParfumActiuni
) : Lambda<Unit>(1), (String) -> Unit {
    override fun invoke(it: String) {
        this.parfum.primesteDestinatie(it)
    }
}
