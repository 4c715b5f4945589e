/*
 * Zero-argument callback that passes a fixed choice, code and name to ParfumActiuni.alege each
 * time it is invoked.
 */
package ro.norleza.awbscanner

import kotlin.jvm.internal.Lambda

internal class ParfumActiuniAlegeDestinatieAlege(
    private val parfum: ParfumActiuni,
    private val al: ParfumActiuni.Alegere,
    private val cod: String,
    private val nume: String
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        this.parfum.alege(this.al, this.cod, this.nume)
    }
}
