/*
 * Maps a station name or its short code to a fixed code, background colour and text colour, and
 * builds a small rounded bold label from that style; blank or unknown input gives no style and no
 * label.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

/**
 * Identitate vizuală stabilă pentru stații: cod scurt, culoare de fundal și de text.
 */
object StatiaCuloare {
    data class S(val cod: String, val fundal: Int, val text: Int)

    private val MAP = linkedMapOf(
        "Bartolomeu" to S("BART", 0xFF1D4ED8.toInt(), 0xFFFFFFFF.toInt()),
        "Uzina 2" to S("UZ 2", 0xFFF59E0B.toInt(), 0xFF2A1600.toInt()),
        "Teliu" to S("TEL", 0xFF0F766E.toInt(), 0xFFFFFFFF.toInt()),
        "Parfumuri" to S("PARF", 0xFF7C3AED.toInt(), 0xFFFFFFFF.toInt())
    )

    fun din(statie: String?): S? {
        val s = statie?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        /**
         * Matching ignores case and accepts either the full name or the short code, so "uz 2" and
         * "Uzina 2" both give the Uzina 2 style.
         */
        return MAP.entries.firstOrNull { it.key.equals(s, true) || it.value.cod.equals(s, true) }?.value
    }

    fun pastila(ctx: Context, statie: String?, textSp: Float = 11f): TextView? {
        val style = din(statie) ?: return null
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            text = style.cod
            textSize = textSp
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(style.text)
            background = GradientDrawable().apply {
                cornerRadius = 6 * d
                setColor(style.fundal)
            }
            val h = (6 * d).toInt()
            val v = (2 * d).toInt()
            setPadding(h, v, h, v)
        }
    }
}
