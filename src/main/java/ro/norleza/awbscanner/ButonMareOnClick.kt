/*
 * Turns a no-argument action into a View click handler that ignores the view.
 */
package ro.norleza.awbscanner

import android.view.View

internal class ButonMareOnClick(private val onClick: () -> Unit) {
    operator fun invoke(it: View) {
        onClick()
    }

}
