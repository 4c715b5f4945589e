package ro.norleza.awbscanner

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * Brandul dintr-o piesa vine ca {cod, nume, culoare}.
 */
object Branduri {

    // Culorile locale pe cod public de brand.
    private val PALETA = mapOf(
        "EST" to "#1F6FEB",
        "GT" to "#0E9F6E",
        "ZN" to "#9B51E0",
        "NUB" to "#F2994A",
        "LAB" to "#333333",
        "DUP" to "#EB5757",
        "DUPEU" to "#EB5757",
        "DUPMD" to "#EB5757",
        "BLK" to "#2D9CDB",
        "ZAF" to "#B7791F",
    )

    /**
     * Opaque grey. toInt() is needed because the ARGB literal does not fit in a signed Int.
     */
    private const val GRI = 0xFF9E9E9E.toInt()

    // Numele intern din scentum -> cod public.
    private val DIN_SCENTUM = mapOf(
        "ESTEBAN" to "EST",
        "GEORGE-TALENT" to "GT",
        "NUBRA" to "NUB",
        "LAB-NOIR" to "LAB",
        "DUPPO" to "DUP",
        "BLINK" to "BLK",
        "ZAFRA" to "ZAF",
        "ZEYLIN" to "ZN",
    )

    /** Culoarea pentru `cod`: cea primita are prioritate, paleta locala e plasa, altfel gri. */
    fun culoare(cod: String, hex: String? = null): Int {
        // The lookup ignores case, so "duppo" becomes "DUP". Codes not in the map are used as
        // given.
        val public = DIN_SCENTUM[cod.uppercase()] ?: cod.uppercase()
        for (candidat in listOf(hex, PALETA[public])) {
            if (candidat.isNullOrBlank()) continue
            // parseColor throws on malformed input. runCatching swallows that so the next
            // candidate is tried, and the return exits culoare from inside the inline lambda.
            runCatching { return Color.parseColor(candidat) }
        }
        return GRI
    }

    /** Triple (cod, nume, culoare) din obiectul "brand" al unei piese, daca exista. */
    fun din(j: JSONObject?): Triple<String, String, Int>? {
        if (j == null) return null
        val cod = j.optString("cod")
        // optString yields "" for missing keys. The name falls back to the code, and when both are
        // blank there is no brand.
        val nume = j.optString("nume").ifBlank { cod }
        if (nume.isBlank()) return null
        // A missing "culoare" arrives as "" and counts as blank, so the palette applies.
        return Triple(cod, nume, culoare(cod, j.optString("culoare")))
    }

    /** Pastila de brand - aceeasi forma peste tot. */
    fun pill(ctx: Context, nume: String, culoare: Int): TextView {
        // Sizes are in dp. At density 2.0 the padding becomes 16 by 4 px.
        val d = ctx.resources.displayMetrics.density
        return TextView(ctx).apply {
            text = nume
            contentDescription = "Brand $nume"
            setTextColor(Color.WHITE)
            textSize = 11f
            setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply {
                cornerRadius = 10 * d
                setColor(culoare)
            }
            setPadding((8 * d).toInt(), (2 * d).toInt(), (8 * d).toInt(), (2 * d).toInt())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).also { it.bottomMargin = (3 * d).toInt() }
        }
    }

    fun pill(ctx: Context, brand: JSONObject?): TextView? =
        din(brand)?.let { pill(ctx, it.second, it.third) }

    /** "yyyy-MM-dd" -> "dd.MM" - data, fara an. */
    fun dataScurta(gataLa: String?): String {
        val parti = (gataLa ?: "").split("-")
        // Input that does not split into exactly three parts is returned unchanged, and null gives
        // "".
        return if (parti.size == 3) "${parti[2]}.${parti[1]}" else gataLa.orEmpty()
    }
}
