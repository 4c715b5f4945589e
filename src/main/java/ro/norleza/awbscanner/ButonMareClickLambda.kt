/*
 * Adapts a no-argument action into a view click handler, ignoring the view.
 */
package ro.norleza.awbscanner

import android.view.View

class ButonMareClickLambda(private val onClick: () -> Unit) : (View) -> Unit {
    override fun invoke(it: View) {
        onClick()
    }
}
