/*
 * Click listener that ignores the clicked view and just runs cb.
 */
package ro.norleza.awbscanner

import android.view.View

internal class ActionSquareClick(
    private val cb: () -> Unit,
) : (View) -> Unit {
    override fun invoke(it: View) {
        cb()
    }
}
