package ro.norleza.awbscanner

import kotlin.jvm.internal.Ref

/** Salveaza cantitatea luata in variabila captata de dialog. */
internal class LuateSetter(private val luate: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // Writes through the shared IntRef, so IaCallback later reads this quantity.
        luate.element = it
    }
}
