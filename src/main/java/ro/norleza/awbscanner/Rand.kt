/*
 * Lays out visible children left to right and wraps them onto a new row once the next one would
 * overflow the width inside the padding. Each row is as tall as its tallest child and the rows are
 * separated by spatiuY. onMeasure and onLayout apply the same wrap rule, and onLayout relies on
 * the sizes measured before.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.view.View
import android.view.ViewGroup

private class Rand(ctx: Context, private val spatiuX: Int, private val spatiuY: Int) : ViewGroup(ctx) {

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val nelimitat = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
        // With no width limit, nothing ever wraps, so every child stays on one row.
        val latime = if (nelimitat) Int.MAX_VALUE
        else (MeasureSpec.getSize(wSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        val childW = if (nelimitat) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        else MeasureSpec.makeMeasureSpec(latime, MeasureSpec.AT_MOST)
        val childH = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        var x = 0
        var y = 0
        var rowH = 0
        var maxW = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            c.measure(childW, childH)
            // The x > 0 check keeps at least one child on each row, even if it is wider than
            // latime.
            if (x > 0 && x + c.measuredWidth > latime) {
                x = 0; y += rowH + spatiuY; rowH = 0
            }
            x += c.measuredWidth + spatiuX
            rowH = maxOf(rowH, c.measuredHeight)
            // This drops the trailing gap: children 40 and 60 wide with spatiuX 8 give x 116, so
            // maxW is 108.
            maxW = maxOf(maxW, x - spatiuX)
        }
        val w = resolveSize(maxW + paddingLeft + paddingRight, wSpec)
        val h = resolveSize(y + rowH + paddingTop + paddingBottom, hSpec)
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val latime = r - l - paddingLeft - paddingRight
        val copii = (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE }
        var y = paddingTop
        var i = 0
        while (i < copii.size) {
            var x = paddingLeft
            var rowH = 0
            var j = i
            while (j < copii.size) {
                val c = copii[j]
                // Punem cât mai mult pe rând, dar mereu cel puțin unul.
                if (j != i && x + c.measuredWidth - paddingLeft > latime) break
                x += c.measuredWidth + spatiuX
                rowH = maxOf(rowH, c.measuredHeight)
                j++
            }
            var xc = paddingLeft
            for (k in i until j) {
                val c = copii[k]
                // This centers the child vertically: rowH 50 and a child 30 tall give top = y +
                // 10.
                val top = y + (rowH - c.measuredHeight) / 2
                c.layout(xc, top, xc + c.measuredWidth, top + c.measuredHeight)
                xc += c.measuredWidth + spatiuX
            }
            y += rowH + spatiuY
            i = j
        }
    }
}
