/*
 * Shared helpers for the perfume station screens. They parse server JSON into display text and
 * build the common Android views, dialogs and chip selectors. One piece of state lives in memory
 * for the session: a catalog fetched once in the background, plus a brand list that starts from
 * built-in defaults. `incarcaCatalog` fills both and then runs any callbacks that were waiting.
 * `numeParfum` and `numeBrand` read that state, so names resolve only after a load has succeeded.
 * Every JSON read goes through the `txt` extension, which turns blanks and the literal "null" into
 * null.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.ChipGroup
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

/**
 * A singleton, so the catalog, the waiting callbacks and the brand list are shared by every
 * activity in the process.
 */
object Parfum {

    /**
     * Station name compared in `esteLocatie`; only this exact string counts.
     */
    const val STATIE = "Parfumuri"

    // catalogul de la server, ținut în memorie pe durata sesiunii
    @Volatile
    private var catalog: JSONObject? = null
    /**
     * Set only while a fetch thread is running. It is read and written under the `asteaptaCatalog`
     * lock, so a single request runs at a time.
     */
    private var catalogInZbor = false
    /**
     * Callbacks from every caller that arrived while a fetch was pending. The fetch thread drains
     * and clears the list when it finishes.
     */
    private val asteaptaCatalog = mutableListOf<() -> Unit>()

    // branduri de rezervă până răspunde serverul
    private val REZERVA = listOf(
        "ESTEBAN" to "Esteban", "GEORGE-TALENT" to "GT", "NUBRA" to "Nubra",
        "LAB-NOIR" to "Lab Noir", "ZAFRA" to "Zafra", "DUPPO" to "Duppo",
        "BLINK" to "Blink"
    )
    /**
     * The whole list is swapped as one reference, so readers on other threads see either the old
     * list or the new one, never a partial list.
     */
    @Volatile
    var branduri: List<Pair<String, String>> = REZERVA
        private set

    // brandurile din răspunsul serverului le înlocuiesc pe cele curente, dacă lista nu e goală
    fun dinRaspuns(j: JSONObject?) {
        // With no "branduri" array the method returns early and the current list stays.
        val arr = j?.optJSONArray("branduri") ?: return
        // Entries without a "brand" are dropped; a missing "eticheta" falls back to the brand code
        // itself.
        val lista = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { b ->
            val br = b.txt("brand") ?: return@mapNotNull null
            br to (b.txt("eticheta") ?: br)
        }
        // If every entry was invalid, the previous list (possibly the defaults) is kept rather
        // than emptied.
        if (lista.isNotEmpty()) branduri = lista
    }

    /**
     * Maps a brand code to its label, e.g. "GEORGE-TALENT" → "GT". An unknown code is shown as is,
     * and null or blank becomes "Necunoscut".
     */
    fun numeBrand(brand: String?): String =
        brand?.takeIf { it.isNotBlank() }
            ?.let { b -> (branduri.firstOrNull { it.first == b }?.second ?: b) }
            ?: "Necunoscut"

    // CUT-NNNNN (5+ cifre) / PCI-NNNNNN / PCM-NNNNNN
    private val COD_CUTIE = Regex("^(CUT-\\d{5,}|PC[MI]-\\d{6})$")

    // codul de pe eticheta unei cutii, normalizat; null dacă nu are formatul
    fun codCutie(raw: String?): String? =
        raw?.trim()?.uppercase()?.takeIf { COD_CUTIE.matches(it) }

    /**
     * Same result as `codCutie`. For example " cut-12345 " becomes "CUT-12345", while "PCI-12345"
     * has only five digits and gives null.
     */
    fun codCutieScanat(raw: String?): String? = codCutie(raw)

    // acceptat: un cod de cutie sau un cod RF-…
    fun codParfumAcceptat(raw: String?): Boolean {
        val c = raw?.trim() ?: return false
        // The case-insensitive "RF-" prefix check means any text starting with it is accepted,
        // with no check on what follows.
        return codCutieScanat(c) != null || c.uppercase().startsWith("RF-")
    }

    // ex. "Pe raft: R3-L2" / "Raft de depozit: Z1-A2"; fără raft → null
    fun undeSta(l: JSONObject?): String? {
        if (l == null) return null
        // A shelf object takes precedence over a storage rack, and its name falls back to its
        // code.
        l.optJSONObject("pe_raft")?.let { r ->
            return "Pe raft: ${r.txt("nume") ?: r.txt("cod")}"
        }
        l.txt("depozit")?.let { return "Raft de depozit: $it" }
        return null
    }

    // un palet sau un raft din stația Parfumuri este locație
    fun esteLocatie(station: String?, rol: String?): Boolean =
        station == STATIE && (rol == "palet" || rol == "raft")

    /**
     * A random UUID string; each call returns a new value.
     */
    fun cid(): String = UUID.randomUUID().toString()

    // separator de mii cu punct
    fun nr(n: Int): String {
        // Digits are grouped on the absolute value and the sign is prepended afterwards.
        val s = abs(n).toString()
        val semn = if (n < 0) "-" else ""
        // A dot goes before each digit whose distance from the end is a multiple of three. For
        // 1234567, dots go before index 1 and index 4, giving "1.234.567"; -1000 gives "-1.000".
        return semn + s.mapIndexed { i, c ->
            (if (i > 0 && (s.length - i) % 3 == 0) "." else "") + c
        }.joinToString("")
    }

    // ts API vine "YYYY-MM-DD HH:mm:ss" → "dd.MM HH:mm"
    fun ora(ts: String?): String {
        val t = ts?.trim().orEmpty()
        // Only text of at least 16 characters with dashes at positions 4 and 7 is reformatted. It
        // takes characters 8–9 (day), 5–6 (month) and 11–15 (time). Any other text is returned
        // trimmed but otherwise unchanged.
        return if (t.length >= 16 && t[4] == '-' && t[7] == '-')
            "${t.substring(8, 10)}.${t.substring(5, 7)} ${t.substring(11, 16)}"
        else t
    }

    /**
     * Unknown types are shown raw, and null becomes an empty string.
     */
    fun tipCutie(cutie: String?) = when (cutie) {
        "galben" -> "Galben"
        "albastru" -> "Albastru"
        else -> cutie ?: ""
    }

    // eticheta din răspuns; lipsă → derivată din capacitate/qty/cutie
    fun eticheta(c: JSONObject): String = c.txt("eticheta") ?: run {
        val cap = c.optInt("capacitate")
        val qty = c.optInt("qty")
        // A box counts as half full only when 0 < qty < capacity. Capacity 10 with qty 4 gives
        // "Jumătate 4/10". Qty 0 or 10 with cutie "galben" gives "Galben 10", and capacity 0 gives
        // just "Galben".
        if (cap > 0 && qty in 1 until cap) "Jumătate $qty/$cap"
        else "${tipCutie(c.txt("cutie"))} ${if (cap > 0) cap else ""}".trim()
    }

    // "ZAFRA 20-01" — o singură sursă pentru toate listele și rândurile de detaliu
    fun brandParfum(o: JSONObject): String =
        "${o.txt("brand_eticheta") ?: numeBrand(o.txt("brand"))} ${o.txt("parfum") ?: ""}".trim()

    // rândul din liste: codul + parfumul + eticheta — tot ce înseamnă "care cutie" la prima vedere
    fun rezumat(c: JSONObject): String =
        listOf(c.txt("cod"), brandParfum(c).takeIf { it.isNotBlank() }, eticheta(c).takeIf { it.isNotBlank() })
            .filterNotNull().joinToString(" · ")

    // starea unei cutii → textul afișat
    fun stare(s: String?) = when (s) {
        "golit" -> "golită"
        "scos" -> "scoasă"
        "depozitat" -> "depozitată"
        "anulat" -> "anulată"
        "inlocuit" -> "înlocuită"
        // A null state means the box has no state yet; any unlisted state passes through
        // unchanged.
        null -> "neadăugată"
        else -> s
    }

    // liniile de detaliu ale unei cutii
    fun linii(c: JSONObject, cuVolum: Boolean = false): List<String> = buildList {
        // The catalog name from "parfum_nume" is appended after " · " only when present.
        add("Parfum: ${brandParfum(c)}${c.txt("parfum_nume")?.let { " · $it" } ?: ""}")
        val cap = c.optInt("capacitate")
        if (cap > 0) {
            // When the type is unknown, `tipCutie` returns "", which leaves a double space; the
            // replace collapses it to "Cutie: 10".
            add("Cutie: ${tipCutie(c.txt("cutie"))} $cap".replace("  ", " "))
            // flacoanele pe cutie: capacitatea e numărul din etichetă, qty cât e de facto
            add("Flacoane: ${c.optInt("qty")} din $cap")
        } else if (!c.isNull("qty")) add("Flacoane: ${c.optInt("qty")}")
        // Only these three sources produce a line; any other value adds nothing.
        when (c.txt("sursa")) {
            "scentum" -> add("Sursa: Scentum")
            "manual" -> add("Sursa: Manual")
            "import" -> add("Sursa: Import${if (c.optBoolean("estimat")) " (estimat)" else ""}")
        }
        // Volume is shown only when the caller asks for it and the value is positive.
        if (cuVolum) c.optInt("ml").takeIf { it > 0 }?.let { add("Volum: $it ml") }
        c.txt("lot")?.let { add("Lot: $it") }
        c.txt("livrare")?.let { add("Livrare: $it") }
    }

    // încărcat o dată per sesiune; cererile simultane așteaptă aceeași încărcare
    fun incarcaCatalog(a: Activity, gata: (() -> Unit)? = null) {
        // Fast path: once loaded, the callback runs at once on the caller's thread.
        if (catalog != null) {
            gata?.invoke(); return
        }
        synchronized(asteaptaCatalog) {
            // A queued callback is wrapped so it runs on the UI thread, and only if the activity
            // is still alive by the time the fetch ends.
            gata?.let { fn -> asteaptaCatalog.add { a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) fn() } } }
            // Later callers only queue their callback; only the first one goes on to start the
            // fetch.
            if (catalogInZbor) return
            catalogInZbor = true
        }
        // The application context is captured, so the background thread holds no reference to the
        // activity beyond the queued callbacks.
        val ctx = a.applicationContext
        thread {
            // A failed request becomes null; waiting callbacks still run below, while the catalog
            // stays null so a later call tries again.
            val j = runCatching { Api.parfumCatalog(ctx) }.getOrNull()
            if (j != null) {
                dinRaspuns(j) // brandurile se preiau indiferent de ce e în catalog
                if (j.txt("sursa") != "indisponibil") catalog = j // ca să reîncerce când revine rețeaua
            }
            // The flag is cleared and the queue copied and emptied under one lock. Callbacks then
            // run outside it, so a callback that calls `incarcaCatalog` again cannot deadlock.
            val fns = synchronized(asteaptaCatalog) { catalogInZbor = false; asteaptaCatalog.toList().also { asteaptaCatalog.clear() } }
            fns.forEach { it() }
        }
    }

    // numele din catalog pentru brand+parfum (cheie fără zerourile de padding); poate fi cu "/"
    fun numeParfum(brand: String?, parfum: String): String? {
        // Leading zeros are stripped from both sides before comparing, so "007" matches a catalog
        // entry "07". An all-zero or blank code gives null.
        val p = parfum.trim().trimStart('0')
        if (brand.isNullOrBlank() || p.isEmpty()) return null
        val lista = catalog?.optJSONObject("parfumuri")?.optJSONArray(brand) ?: return null
        // The ordered set keeps catalog order and drops duplicate names; several distinct names
        // are joined, e.g. "A / B".
        val nume = linkedSetOf<String>()
        for (i in 0 until lista.length()) {
            val it = lista.optJSONObject(i) ?: continue
            if (it.txt("parfum")?.trimStart('0') == p) it.txt("nume")?.let { n -> nume.add(n) }
        }
        return nume.takeIf { it.isNotEmpty() }?.joinToString(" / ")
    }

    // deschide ecranul de etichetă pentru cod
    fun deschideEticheta(a: Activity, cod: String, nume: String? = null) = Eticheta.arata(a, cod, nume)

    // ── stil UI comun ──
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * Builds a TextView with a size in sp and a color resource resolved through `Pal.c`.
     */
    fun tv(ctx: Context, t: String, marime: Float = 14f, culoare: Int = R.color.ink1, bold: Boolean = false) =
        TextView(ctx).apply { text = t; textSize = marime; setTextColor(Pal.c(culoare)); if (bold) setTypeface(typeface, Typeface.BOLD) }

    // buton de acțiune — plin sau deschis la culoare
    fun buton(ctx: Context, text: String, plin: Boolean, actiune: () -> Unit) = TextView(ctx).apply {
        this.text = text; textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        minHeight = dp(ctx, 48); setPadding(dp(ctx, 8), dp(ctx, 8), dp(ctx, 8), dp(ctx, 8))
        setTextColor(Pal.c(if (plin) R.color.onFill else R.color.blueDeep))
        background = GradientDrawable().apply { setColor(Pal.c(if (plin) R.color.primary else R.color.primarySoft)); cornerRadius = dp(ctx, 12).toFloat() }
        // The click is registered through `onClickOnce` rather than a plain listener.
        onClickOnce { actiune() }
    }

    // buton de scanare: scanerul hardware, altfel camera; apăsarea lungă deschide camera
    fun butonScan(ctx: Context, plin: Boolean, camera: () -> Unit) = buton(ctx, "Scanează", plin) {
        // The camera opens only when `HardwareScan.declanseaza()` returns false; a long press
        // always opens it.
        if (!HardwareScan.declanseaza()) camera()
    }.apply { setOnLongClickListener { camera(); true } }
    /**
     * Every view gets equal weight and full height, with an 8 dp gap after each one except the
     * last.
     */
    fun rand(ctx: Context, vararg v: View): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(ctx, 4), 0, dp(ctx, 4))
        v.forEachIndexed { i, view ->
            view.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).also { if (i < v.size - 1) it.marginEnd = dp(ctx, 8) }
            addView(view)
        }
    }

    // titlu de secțiune (caps mici gri)
    fun sectiune(ctx: Context, t: String) = tv(ctx, t.uppercase(), 11f, R.color.textSub, bold = true)
        .apply { letterSpacing = 0.08f; setPadding(dp(ctx, 4), dp(ctx, 16), dp(ctx, 4), dp(ctx, 6)) }

    /**
     * Centered grey text with vertical padding, used for empty states.
     */
    fun gol(ctx: Context, t: String) = tv(ctx, t, 15f, R.color.textSub).apply {
        gravity = Gravity.CENTER; setPadding(dp(ctx, 8), dp(ctx, 24), dp(ctx, 8), dp(ctx, 24))
    }

    // câmp de text desenat, pentru ferestrele de dialog
    fun camp(ctx: Context, hint: String, numar: Boolean) = EditText(ctx).apply {
        this.hint = hint; setSingleLine()
        // Numeric fields get the number keyboard; text fields capitalize sentences.
        inputType = if (numar) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        textSize = 17f; setTextColor(Pal.c(R.color.ink1)); setHintTextColor(Pal.c(R.color.textSub))
        background = GradientDrawable().apply {
            setColor(Pal.c(R.color.inputBg))
            cornerRadius = dp(ctx, 12).toFloat(); setStroke(dp(ctx, 1), Pal.c(R.color.line3))
        }
        setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10)); minHeight = dp(ctx, 52)
    }

    // fereastra se redimensionează cu tastatura; "Gata" pe tastatură apasă butonul pozitiv
    fun cuTastatura(dlg: AlertDialog, camp: EditText? = null) {
        // Resize mode keeps the dialog's buttons above the soft keyboard.
        dlg.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        camp?.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, id, _ ->
                if (id != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
                // `getButton` can return null before the dialog is shown, hence the safe call; the
                // Done key is consumed either way.
                dlg.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
                true
            }
        }
    }

    // coloană dialog
    fun coloana(ctx: Context, vararg v: View) = LinearLayout(ctx).apply {
        // Padding only; child views keep whatever layout params they already had.
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 22), dp(ctx, 10), dp(ctx, 22), dp(ctx, 4))
        v.forEach { addView(it) }
    }

    // chip-uri/taburi selectabile; în rânduri (ChipGroup) sau scroll orizontal pentru liste lungi
    fun chipuri(ctx: Context, optiuni: List<Pair<String, String>>, ales: String?,
                flux: Boolean, schimbat: (String) -> Unit): View {
        // Records each chip with its key so a click can restyle all of them.
        val chips = mutableListOf<Pair<String, TextView>>()
        val host: ViewGroup = if (flux) ChipGroup(ctx).apply {
            isSingleLine = false; chipSpacingHorizontal = dp(ctx, 6); chipSpacingVertical = dp(ctx, 6)
        } else LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        for ((cheie, titlu) in optiuni) {
            val tv = ParfumStil.chip(ctx, titlu).apply {
                layoutParams = if (flux) ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(ctx, 6) }
            }
            ParfumStil.stilChip(ctx, tv, cheie, cheie == ales)
            tv.setOnClickListener {
                // A click marks only the clicked key as active and calls `schimbat`, even when
                // that chip was already selected.
                chips.forEach { (k, v) -> ParfumStil.stilChip(ctx, v, k, k == cheie) }
                schimbat(cheie)
            }
            chips.add(cheie to tv)
            host.addView(tv)
        }
        // Flow mode wraps chips onto several lines. Otherwise one row sits inside a scroll view
        // with its scroll bar hidden.
        return if (flux) host else HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false; addView(host)
        }
    }

    // alegerea tipului (galben/albastru) — două taburi care umplu rândul
    fun comutatorTip(ctx: Context, initial: String, schimbat: (String) -> Unit): LinearLayout {
        // The selected type lives only in this closure; the caller learns of changes through
        // `schimbat`.
        var tip = initial
        val optiuni = listOf("galben" to "Galben", "albastru" to "Albastru")
        val tabs = mutableListOf<TextView>()
        fun evidentiaza() = tabs.forEachIndexed { i, tv ->
            val albastru = optiuni[i].first == "albastru"
            // Only the active tab gets its type's colors and a 2 dp border; the other uses neutral
            // colors and a 1 dp border.
            val activ = optiuni[i].first == tip
            tv.setTextColor(Pal.c(if (activ) (if (albastru) R.color.cutieAlbastruText else R.color.cutieGalbenText) else R.color.ink1))
            tv.background = GradientDrawable().apply {
                setColor(Pal.c(if (activ) (if (albastru) R.color.cutieAlbastruBg else R.color.cutieGalbenBg) else R.color.card2))
                cornerRadius = dp(ctx, 12).toFloat()
                setStroke(dp(ctx, if (activ) 2 else 1), Pal.c(if (activ) (if (albastru) R.color.cutieAlbastruLine else R.color.cutieGalbenLine) else R.color.line3))
            }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            optiuni.forEachIndexed { i, (cheie, titlu) ->
                val tv = TextView(ctx).apply {
                    text = titlu; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER; minHeight = dp(ctx, 52)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { if (i == 0) marginEnd = dp(ctx, 8) }
                    setOnClickListener {
                        // Tapping the tab that is already selected does nothing, so `schimbat`
                        // fires only on a real change.
                        if (tip != cheie) { tip = cheie; evidentiaza(); schimbat(tip) }
                    }
                }
                tabs.add(tv); addView(tv)
            }
            // Called once so the initial selection is highlighted before any tap.
            evidentiaza()
        }
    }

    // un rând de eveniment în listele de istoric — iconiță și culori după felul evenimentului
    fun randEveniment(a: Activity, e: JSONObject, deschide: Boolean = true): View {
        // Icon and colors come from `ParfumStil.felEveniment` for this event.
        val fel = ParfumStil.felEveniment(e)
        return LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            minimumHeight = dp(a, 56); setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12))
            addView(ParfumStil.iconitaRotunda(a, fel.icon, fel.fond, fel.culoare, 36))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                // The title falls back from "rezumat" to "text" to "actiune", then to an empty
                // string.
                addView(tv(a, e.txt("rezumat") ?: e.txt("text") ?: e.txt("actiune") ?: "", 14f, R.color.ink1, true))
                // The subtitle joins user and formatted time; it is left out entirely when both
                // are missing.
                listOfNotNull(e.txt("nume_user") ?: e.txt("username"), ora(e.txt("ts")).takeIf { it.isNotBlank() })
                    .joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                        addView(tv(a, it, 12f, R.color.textSub).apply { setPadding(0, dp(a, 3), 0, 0) })
                    }
                e.txt("motiv")?.let {
                    addView(tv(a, "Motiv: $it", 12f, R.color.textSub).apply { setPadding(0, dp(a, 2), 0, 0) })
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(a, 12) })

            // rândul deschide cutia evenimentului
            e.txt("cutie")?.takeIf { deschide }?.let { c ->
                background = ParfumStil.fondRand()
                // The row is clickable only when the event names a box and `deschide` is true; the
                // box code is passed as the extra.
                setOnClickListener { a.startActivity(Intent(a, ParfumCutieActivity::class.java).putExtra(ParfumCutieActivity.EXTRA_COD, c)) }
            }
        }
    }
}

    /**
     * Missing keys and JSON null give null; blank text and the literal string "null" also give
     * null, and everything else is trimmed.
     */
    fun JSONObject.txt(k: String): String? {
        if (isNull(k)) return null
        return optString(k).trim().takeIf { it.isNotEmpty() && it != "null" }
    }
