/*
 * Zero-argument callback that calls camera() on the captured ParfumActiuni instance when invoked.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda

internal class ParfumActiuniAlegeDestinatieCamera(
    private val parfum: ParfumActiuni
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        this.parfum.camera()
    }
}
