/*
 * Vertical scroll container whose measured height never exceeds the fixed max, whatever height the
 * parent offers.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.view.View
import androidx.core.widget.NestedScrollView

/** Scroll vertical cu inaltime maxima fixa. */
private class ScrollMax(ctx: Context, private val max: Int) : NestedScrollView(ctx) {
    override fun onMeasure(w: Int, h: Int) {
        // The parent's height spec is discarded and replaced by AT_MOST max.
        super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST))
    }
}
