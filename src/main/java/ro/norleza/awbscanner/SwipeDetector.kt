/*
 * Turns touch events passed in by the caller into left or right swipe callbacks without consuming
 * them. ACTION_DOWN records the start point and time, and the following ACTION_UP judges the
 * movement by distance, duration and direction. A cancel or a second pointer drops the gesture.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.view.MotionEvent

import kotlin.math.abs

/**
 * Detector minimal de swipe orizontal. Non-blocking — nu consuma evenimentele,
 * doar le asculta.
 */
class SwipeDetector(
    ctx: Context,
    private val onLeft: (() -> Unit)? = null,
    private val onRight: (() -> Unit)? = null,
) {
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L
    private val minPx = ctx.resources.displayMetrics.density * 70f   // swipe minim 70 dp ca sa nu fie tap
    private var tracking = false

    fun feed(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX; downY = ev.rawY; downT = ev.eventTime
                tracking = true
            }
            MotionEvent.ACTION_UP -> {
                if (!tracking) return
                tracking = false
                val dx = ev.rawX - downX
                val dy = ev.rawY - downY
                val dt = ev.eventTime - downT
                // At density 2, minPx is 140 px, so an up event 200 px left and 100 px down within
                // 1.5 s fires onLeft, because 200 exceeds 100 × 1.3 = 130.
                if (dt in 20L..1500L && abs(dx) > minPx && abs(dx) > abs(dy) * 1.3f) {
                    if (dx < 0) onLeft?.invoke() else onRight?.invoke()
                }
            }
            MotionEvent.ACTION_CANCEL -> tracking = false
            MotionEvent.ACTION_POINTER_DOWN -> tracking = false   // ignoram multi-touch
        }
    }
}
