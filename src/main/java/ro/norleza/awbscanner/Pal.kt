/*
 * Resolves color resource ids to color values for the stored night mode and accent palette.
 * applyMode builds a context whose configuration carries the chosen night bits, then wraps it in
 * the palette's theme. Each call to c checks the preferences against the cached mode and palette
 * and rebuilds both contexts when they differ. It then tries event colors, then the theme
 * attribute, then the plain resource. app must be set before c is called.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

/** Rezolvă culorile (R.color.…) pentru modul de noapte și paleta alese,
 * recreând Context-urile tematizate când acestea se schimbă. */
object Pal {
    /**
     * Only these ids follow the palette; any other id goes straight to the plain resource lookup.
     */
    private val ATRIBUT = mapOf(
        R.color.primary to R.attr.accentFill,
        R.color.primaryDark to R.attr.accentDark,
        R.color.primaryGradTop to R.attr.accentGradTop,
        R.color.primaryGradBot to R.attr.accentGradBot,
        R.color.primarySoft to R.attr.accentSoft,
        R.color.accentText to R.attr.accentOnSurface,
        R.color.blueDeep to R.attr.accentDeep,
    )

    /**
     * Event color keys, one per attribute, used to look up event overrides.
     */
    private val NUME = mapOf(
        R.attr.accentFill to "accentFill",
        R.attr.accentDark to "accentDark",
        R.attr.accentGradTop to "accentGradTop",
        R.attr.accentGradBot to "accentGradBot",
        R.attr.accentSoft to "accentSoft",
        R.attr.accentOnSurface to "accentOnSurface",
        R.attr.accentDeep to "accentDeep",
    )

    lateinit var app: Context
    @Volatile private var themed: Context? = null
    @Volatile private var cuTema: Context? = null
    /**
     * This sentinel matches no AppCompat mode, so the first comparison in c differs.
     */
    @Volatile private var modul = Int.MIN_VALUE
    @Volatile private var accent: String? = null

    fun applyMode(mode: Int) {
        val p = runCatching { Prefs.accent(app) }.getOrDefault("albastru")
        applyMode(mode, p)
    }

    /** Aplică modul și paleta date; la eroare Context-urile rămân nule. */
    fun applyMode(mode: Int, paleta: String) {
        modul = mode; accent = paleta
        try {
            val uiMode = when (mode) {
                AppCompatDelegate.MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
                AppCompatDelegate.MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
                else -> app.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
            }
            val cfg = Configuration(app.resources.configuration)
            // Only the night bits are replaced, so the other uiMode bits stay as they were.
            cfg.uiMode = (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or uiMode
            themed = app.createConfigurationContext(cfg)
            cuTema = ContextThemeWrapper(themed, Teme.stil(paleta))
        } catch (_: Exception) { themed = null; cuTema = null }
    }

    fun c(id: Int): Int {
        // Dacă modul sau paleta din Prefs diferă de cele din cache,
        // recreează Context-urile.
        val m = runCatching { Prefs.nightMode(app) }.getOrElse { modul }
        val p = runCatching { Prefs.accent(app) }.getOrElse { accent ?: "albastru" }
        // A null themed also forces a rebuild, so a failed applyMode is retried on the next call.
        if (m != modul || p != accent || themed == null) applyMode(m, p)
        ATRIBUT[id]?.let { attr ->
            // Culorile evenimentului activ au prioritate față de temă
            if (TemeEveniment.culoriActive(app)) {
                // Darkness is read from themed, so a forced mode wins over the system setting.
                val dark = ((themed ?: app).resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
                NUME[attr]?.let { cheie -> TemeEveniment.culoare(app, cheie, dark) }
                    ?.let { return it }
            }
            cuTema?.let { ctx ->
                val tv = TypedValue()
                if (ctx.theme.resolveAttribute(attr, tv, true)) {
                    // A resourceId of 0 means the attribute holds a literal color in data, not a
                    // reference.
                    return if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
                }
            }
        }
        // This is reached for unmapped ids, when cuTema is null, or when the attribute does not
        // resolve.
        return ContextCompat.getColor(themed ?: app, id)
    }
}
