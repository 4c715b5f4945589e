package ro.norleza.awbscanner

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

// Marimea variantei (ex. "50 ML"): 100 ML violet, restul gri.
object Marime {

    /**
     * Two or three digits, one space, then ML: "50 ML" and "100 ML" pass, "5 ML" and "50ML" don't.
     */
    private val RE = Regex("^\\d{2,3} ML$")

    const val GRI = 0xFF4B5563.toInt()
    const val VIOLET = 0xFF7C3AED.toInt()

    fun din(variant: String?): String? {
        // Trimmed and uppercased first, so " 50 ml " yields "50 ML".
        val size = variant?.trim()?.uppercase() ?: return null
        if (size == "NULL" || !RE.matches(size)) return null
        return size
    }

    fun culoare(size: String): Int = if (size == "100 ML") VIOLET else GRI

    /** Pastila cu marimea variantei, sau null daca varianta nu e o marime valida. */
    fun pastila(ctx: Context, variant: String?, sizeSp: Float): TextView? {
        val m = din(variant) ?: return null
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            text = m
            setTextColor(0xFFFFFFFF.toInt())
            textSize = sizeSp
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.qty_bg)
            backgroundTintList = ColorStateList.valueOf(culoare(m))
            // Padding in px: at density 2 this gives 20 px sides, 8 px top and bottom.
            val h = (10 * d).toInt(); val v = (4 * d).toInt()
            setPadding(h, v, h, v)
            gravity = Gravity.CENTER
            maxLines = 1
            contentDescription = "M\u0103rime $m"
        }
    }
}
