/*
 * Draws a roll sample as a custom View. onDraw clips the canvas to a rounded rectangle, then fills
 * it according to the prefix of culoare: a checkerboard for "transp", a diagonal grey gradient for
 * "argint", and plain white otherwise. It then restores the clip and strokes a grey outline.
 */
package ro.norleza.awbscanner

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View

/** Mostra de rola: tabla de sah pentru folie transparenta, gradient pentru argintiu,
 *  altfel alb; cu colturi rotunjite si contur gri. */
class RolaView(private val activity: EticheteListaActivity, private val culoare: String) : View(activity) {
    /**
     * One Paint is reused on every draw, so onDraw puts the shader and style back after changing
     * them.
     */
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val colt = activity.dp(6).toFloat()
        val traseu = Path().apply { addRoundRect(0f, 0f, w, h, colt, colt, Path.Direction.CW) }
        c.save()
        // The clip keeps the square fills inside the rounded corners.
        c.clipPath(traseu)
        when {
            // transparent: tabla de sah gri / alb
            culoare.startsWith("transp") -> {
                val patrat = activity.dp(6).toFloat()
                var y = 0f
                var rand = 0
                while (y < h) {
                    // Odd rows start one square in, so the white squares alternate; with a 6dp
                    // square, row 0 has whites at 0, 12, 24 and row 1 at 6, 18, 30.
                    var x = if (rand % 2 == 0) 0f else patrat
                    p.color = 0xFFE0E0E0.toInt()
                    // A grey strip is drawn across the whole row first, and the white squares
                    // painted over it leave grey gaps.
                    c.drawRect(0f, y, w, y + patrat, p)
                    p.color = 0xFFFFFFFF.toInt()
                    while (x < w) {
                        c.drawRect(x, y, x + patrat, y + patrat, p)
                        x += 2 * patrat
                    }
                    y += patrat
                    rand++
                }
            }
            // folie argintie
            culoare.startsWith("argint") -> {
                p.shader = LinearGradient(0f, 0f, w, h,
                    intArrayOf(0xFF9E9E9E.toInt(), 0xFFF5F5F5.toInt(), 0xFFA8A8A8.toInt()), null,
                    Shader.TileMode.CLAMP)
                c.drawRect(0f, 0f, w, h, p)
                // Clearing the shader makes later drawing, including the outline, use the plain
                // color again.
                p.shader = null
            }
            // altfel: alb
            else -> {
                p.color = 0xFFFFFFFF.toInt()
                c.drawRect(0f, 0f, w, h, p)
            }
        }
        // The clip is restored before the outline is drawn, so the stroke is not clipped.
        c.restore()
        p.style = Paint.Style.STROKE
        p.strokeWidth = activity.dp(1).toFloat()
        p.color = 0xFF9E9E9E.toInt()
        c.drawPath(traseu, p)
        p.style = Paint.Style.FILL
    }
}
