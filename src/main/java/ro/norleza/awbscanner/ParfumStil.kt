/*
 * Builds in code the views of the perfume screens: cards, buttons, list rows, chips, pills, tab
 * bars and the search field. It keeps no state, and each call returns new views. Colors come from
 * Pal.c and sizes pass through Parfum.dp, so every value given here is in dp. Rounded backgrounds
 * come from rotunjit. Cards are composed with rand, adaugaRand and primulCard, as
 * ParfumLocatieActivity does.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Stilul comun al ecranelor de parfumuri (culorile și iconițele fe_parfum_*). */
object ParfumStil {

    /**
     * Button fill: culori maps each value to a background and content color pair.
     */
    enum class Ton { PLIN, TONAL, CONTUR }

    /** Felul unui eveniment de istoric: iconiță, fond și culoarea ei. */
    class Fel(val icon: Int, val fond: Int, val culoare: Int)

    private fun dp(ctx: Context, v: Int) = Parfum.dp(ctx, v)

    /**
     * Rounded rectangle with radius in dp; a 1dp stroke only when a line color is given.
     */
    private fun rotunjit(ctx: Context, culoare: Int, colt: Int, linie: Int? = null) = GradientDrawable().apply {
        setColor(culoare); cornerRadius = dp(ctx, colt).toFloat()
        linie?.let { setStroke(dp(ctx, 1), it) }
    }

    /** Antetul din activity_actions cu iconițele și culorile parfumurilor. */
    fun pregatesteActiuni(a: Activity, b: ActivityActionsBinding) {
        b.title.setTextColor(Pal.c(R.color.onFill))
        // Back and Home lose their text and get an icon, so contentDescription keeps them readable
        // by accessibility services.
        listOf(b.btnBack to R.drawable.fe_parfum_ic_inapoi, b.btnHome to R.drawable.fe_parfum_ic_acasa).forEach { (v, ic) ->
            v.text = ""; v.contentDescription = if (v === b.btnBack) "Înapoi" else "Acasă"
            v.setCompoundDrawablesRelativeWithIntrinsicBounds(ic, 0, 0, 0)
            // 48dp minimum touch target for both buttons.
            v.minWidth = dp(a, 48); v.minHeight = dp(a, 48); v.gravity = Gravity.CENTER
        }
        b.progress.indeterminateTintList = ColorStateList.valueOf(Pal.c(R.color.fe_parfum_violet))
        b.root.setBackgroundColor(Pal.c(R.color.bg))
    }

    /**
     * Size in sp; bold keeps the current typeface.
     */
    fun text(ctx: Context, s: String, sp: Float, culoare: Int, bold: Boolean = false) = TextView(ctx).apply {
        text = s; textSize = sp; setTextColor(culoare)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /** Card vertical: [pad] interior, [umbra] elevație, [colt] rază, [spatiu] între copii (toate în dp). */
    fun card(ctx: Context, pad: Int, umbra: Int, colt: Int, spatiu: Int = 0) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, pad), dp(ctx, pad), dp(ctx, pad), dp(ctx, pad))
        background = rotunjit(ctx, Pal.c(R.color.surface), colt)
        elevation = dp(ctx, umbra).toFloat()
        // Spacing between children goes through a transparent divider, not through margins.
        if (spatiu > 0) spatiere(this, dp(ctx, spatiu))
    }

    /** Pune cardul principal primul în [box], cu margini. */
    fun primulCard(ctx: Context, box: LinearLayout, card: View) {
        // Inserted at index 0, before any existing children, full width (-1) and content height
        // (-2).
        box.addView(card, 0, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(dp(ctx, 2), dp(ctx, 4), dp(ctx, 2), dp(ctx, 8))
        })
    }

    /** Card pentru liste de rânduri, fără interior. */
    fun cardLista(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // Rounded background with a 1dp line3 border and radius 14dp.
        background = rotunjit(ctx, Pal.c(R.color.surface), 14, Pal.c(R.color.line3))
        // Children, including the rows' ripples, are clipped to the rounded outline of the
        // background.
        clipToOutline = true
    }

    /** Adaugă un rând în listă, cu o linie despărțitoare înaintea lui. */
    fun adaugaRand(lista: ViewGroup, rand: View) {
        // Divider only before the second row and after it; height 1 is in px, not dp.
        if (lista.childCount > 0) lista.addView(View(lista.context).apply {
            setBackgroundColor(Pal.c(R.color.line3))
        }, LinearLayout.LayoutParams(-1, 1))
        lista.addView(rand, LinearLayout.LayoutParams(-1, -2))
    }

    fun sectiune(ctx: Context, s: String): View = Parfum.sectiune(ctx, s)

    fun gol(ctx: Context, s: String): View = Parfum.gol(ctx, s)

    /** Spațiu de [px] între copiii lui [l]. */
    fun spatiere(l: LinearLayout, px: Int) {
        // The divider is transparent, sized px by px, so it only creates space.
        l.dividerDrawable = GradientDrawable().apply { setColor(Color.TRANSPARENT); setSize(px, px) }
        // Only between children, never before the first or after the last.
        l.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    }

    fun rand(ctx: Context, vararg v: View): View = Parfum.rand(ctx, *v)

    private fun culori(ton: Ton): Pair<Int, Int> = when (ton) {
        Ton.PLIN -> Pal.c(R.color.fe_parfum_violet) to Pal.c(R.color.onFill)
        Ton.TONAL -> Pal.c(R.color.fe_parfum_tonal) to Pal.c(R.color.fe_parfum_pe_tonal)
        Ton.CONTUR -> Pal.c(R.color.surface) to Pal.c(R.color.fe_parfum_violet)
    }

    /** Buton cu iconiță opțională; ultimul copil e textul. */
    fun buton(ctx: Context, s: String, ton: Ton, icon: Int? = null, actiune: () -> Unit): LinearLayout {
        val (fond, pe) = culori(ton)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            minimumHeight = dp(ctx, 48); setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            // Only CONTUR gets a border; the other tones are fill only.
            background = rotunjit(ctx, fond, 12, if (ton == Ton.CONTUR) Pal.c(R.color.fe_parfum_chip_linie) else null)
            isClickable = true; contentDescription = s
            // The icon, 20dp with an 8dp end margin, is tinted the same color as the text.
            icon?.let { addView(ImageView(ctx).apply { setImageResource(it); imageTintList = ColorStateList.valueOf(pe) },
                LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)).apply { marginEnd = dp(ctx, 8) }) }
            // Text of at most two lines, so long labels do not stretch the button without limit.
            addView(text(ctx, s, 15f, pe, true).apply { gravity = Gravity.CENTER; maxLines = 2 })
            onClickOnce { actiune() }
        }
    }

    /** Activează sau dezactivează un buton (și îl estompează). */
    fun activ(v: View, on: Boolean) { v.isEnabled = on; v.alpha = if (on) 1f else 0.5f }

    /** Scanare: declanșează scanerul hardware, altfel camera; apăsarea lungă deschide camera. */
    fun butonScan(ctx: Context, ton: Ton, inaltime: Int = 48, camera: () -> Unit): View =
        buton(ctx, "Scanează", ton, R.drawable.fe_parfum_ic_scan) { if (!HardwareScan.declanseaza()) camera() }.apply {
            // inaltime overrides the 48dp minimum set by buton; a long press returns true,
            // consuming the event so the normal click does not fire too.
            minimumHeight = dp(ctx, inaltime); setOnLongClickListener { camera(); true }
        }

    fun pastila(ctx: Context, s: String, fond: Int, culoare: Int, sp: Float = 13f): View =
        text(ctx, s, sp, culoare, true).apply {
            // A 999dp radius makes the ends fully round at any normal height.
            background = rotunjit(ctx, fond, 999); setPadding(dp(ctx, 12), dp(ctx, 4), dp(ctx, 12), dp(ctx, 4))
        }

    /** Fond apăsabil pentru rânduri. */
    fun fondRand(): Drawable = RippleDrawable(ColorStateList.valueOf(Pal.c(R.color.fe_parfum_pista)),
        null, ColorDrawable(Color.WHITE))

    /** Iconiță albă pe cerc colorat, de [marime] dp. */
    fun iconitaRotunda(ctx: Context, icon: Int, fond: Int, culoare: Int, marime: Int): View = ImageView(ctx).apply {
        // The icon takes the given tint color, and the circle takes fond.
        setImageResource(icon); imageTintList = ColorStateList.valueOf(culoare)
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(fond) }
        // Padding is a quarter of the size. Example: marime 36 gives 36dp, with 9dp on each side
        // and an 18dp icon.
        val p = dp(ctx, marime) / 4; setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, marime), dp(ctx, marime))
    }

    /** Iconița și culorile după acțiunea evenimentului (potrivire după rădăcina cuvântului). */
    fun felEveniment(e: JSONObject): Fel {
        // Uses "actiune", falls back to "tip", then to empty, all lowercase; empty reaches the
        // clock icon in the else branch.
        val act = (e.txt("actiune") ?: e.txt("tip") ?: "").lowercase()
        // Local helper that turns color resources into colors for Fel.
        fun f(ic: Int, bg: Int, fg: Int) = Fel(ic, Pal.c(bg), Pal.c(fg))
        // The first match wins, so the order matters. Example: "mutat pe raft" matches "mut"
        // before "raft" and gets the move icon.
        return when {
            "mut" in act -> f(R.drawable.fe_parfum_ic_muta, R.color.fe_parfum_mutat_bg, R.color.fe_parfum_mutat_text)
            "flacoan" in act -> f(R.drawable.fe_parfum_ic_sticla, R.color.amberSoft, R.color.softAmberText)
            "gol" in act || "scos" in act || "scoate" in act -> f(R.drawable.fe_parfum_ic_minus, R.color.amberSoft, R.color.softAmberText)
            "anul" in act || "sterge" in act -> f(R.drawable.fe_parfum_ic_sterge, R.color.dangerSoft, R.color.softDangerText)
            "corect" in act || "redenum" in act -> f(R.drawable.fe_parfum_ic_redenumeste, R.color.fe_parfum_tonal, R.color.fe_parfum_pe_tonal)
            "raft" in act -> f(R.drawable.fe_parfum_ic_pe_raft, R.color.fe_parfum_raft_bg, R.color.fe_parfum_raft_text)
            "adaug" in act || "depozit" in act -> f(R.drawable.fe_parfum_ic_plus, R.color.fe_parfum_raft_bg, R.color.fe_parfum_raft_text)
            else -> f(R.drawable.fe_parfum_ic_ceas, R.color.fe_parfum_moale, R.color.fe_parfum_violet)
        }
    }

    /**
     * Bold 14sp text, centered, with a 40dp minimum height; stilChip sets its background and
     * colors.
     */
    fun chip(ctx: Context, s: String): TextView = text(ctx, s, 14f, Pal.c(R.color.ink1), true).apply {
        gravity = Gravity.CENTER; minHeight = dp(ctx, 40); setPadding(dp(ctx, 14), dp(ctx, 6), dp(ctx, 14), dp(ctx, 6))
    }

    /**
     * Case-insensitive key; an empty key has its own color, and any unknown key gets the shared
     * "alt" color.
     */
    private fun culoareBrand(cheie: String) = when (cheie.uppercase()) {
        "ESTEBAN" -> R.color.fe_parfum_brand_esteban
        "GEORGE-TALENT" -> R.color.fe_parfum_brand_gt
        "NUBRA" -> R.color.fe_parfum_brand_nubra
        "LAB-NOIR" -> R.color.fe_parfum_brand_labnoir
        "ZAFRA" -> R.color.fe_parfum_brand_zafra
        "DUPPO" -> R.color.fe_parfum_brand_duppo
        "BLINK" -> R.color.fe_parfum_brand_blink
        "" -> R.color.fe_parfum_brand_fara
        else -> R.color.fe_parfum_brand_alt
    }

    /** Chip ales: plin în culoarea brandului; neales: contur. */
    fun stilChip(ctx: Context, tv: TextView, cheie: String, ales: Boolean) {
        val c = Pal.c(culoareBrand(cheie))
        // Selected gets the text color for filled backgrounds, unselected the normal ink.
        tv.setTextColor(if (ales) Pal.c(R.color.onFill) else Pal.c(R.color.ink1))
        // Selected: background and border in the brand color. Unselected: surface background with
        // the chip line.
        tv.background = rotunjit(ctx, if (ales) c else Pal.c(R.color.surface), 20, if (ales) c else Pal.c(R.color.fe_parfum_chip_linie))
        // Sets isSelected so the selected state is visible to views and accessibility.
        tv.isSelected = ales
    }

    /** Bara de file: segmentul ales e plin. */
    fun segment(ctx: Context, titluri: List<String>, ales: Int, schimbat: (Int) -> Unit): View = LinearLayout(ctx).apply {
        // Track with a 4dp inner padding on all sides, for the segments.
        orientation = LinearLayout.HORIZONTAL; setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 4), dp(ctx, 4))
        background = rotunjit(ctx, Pal.c(R.color.fe_parfum_pista), 14)
        titluri.forEachIndexed { i, t ->
            addView(text(ctx, t, 14f, Pal.c(if (i == ales) R.color.onFill else R.color.fe_parfum_fila_text), true).apply {
                gravity = Gravity.CENTER; minHeight = dp(ctx, 40)
                // Only the selected segment gets a filled background, with a smaller radius than
                // the track.
                if (i == ales) background = rotunjit(ctx, Pal.c(R.color.fe_parfum_fila_aleasa), 10)
                // Only reports the index; the visual selection changes only if the caller builds
                // the bar again with the new index.
                setOnClickListener { schimbat(i) }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /** Câmpul de căutare. */
    fun cautare(ctx: Context, hint: String) = Parfum.camp(ctx, hint, false).apply {
        // Replaces the background and text color of the field made by Parfum.camp.
        background = rotunjit(ctx, Pal.c(R.color.fe_parfum_cauta_bg), 12, Pal.c(R.color.fe_parfum_chip_linie))
        setTextColor(Pal.c(R.color.fe_parfum_cauta_text))
    }

    /** Rând apăsabil din liste: titlu, subtitlu opțional și săgeată. */
    fun randLista(ctx: Context, titlu: String, sub: String?, icon: Int? = null, clic: () -> Unit): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // 56dp minimum height per row.
            minimumHeight = dp(ctx, 56); setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
            // Optional icon, 36dp, on a soft circle.
            icon?.let { addView(iconitaRotunda(ctx, it, Pal.c(R.color.fe_parfum_moale), Pal.c(R.color.fe_parfum_violet), 36)) }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(ctx, titlu, 15f, Pal.c(R.color.ink1), true))
                // A null or blank subtitle adds no view, and the title stays alone.
                sub?.takeIf { it.isNotBlank() }?.let { addView(text(ctx, it, 13f, Pal.c(R.color.textSub))) }
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(ctx, if (icon != null) 12 else 0) })
            addView(ImageView(ctx).apply { setImageResource(R.drawable.fe_parfum_ic_sageata) },
                LinearLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20)))
            // The ripple background makes the row show its press; the click only calls clic.
            background = fondRand(); setOnClickListener { clic() }
        }
}
