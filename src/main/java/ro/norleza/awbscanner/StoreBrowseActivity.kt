/*
 * Lists stores as a horizontal bar of coloured initial logos and shows the chosen store's products
 * below, with search and paged loading. load fills magazine from the server and render builds the
 * bar, the all-stores link, the search field and the product list, then calls select. select
 * redraws the bar with only the chosen logo in colour, clears the search and starts produse, which
 * fetches one page on a background thread and appends rows on the UI thread. A generation counter
 * drops results from requests that a newer one has replaced.
 */
package ro.norleza.awbscanner

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.concurrent.thread
import org.json.JSONObject

// Culorile siglelor pentru magazine.
private val SIGLE = intArrayOf(
    R.color.fe_magazin_sigla_1, R.color.fe_magazin_sigla_2, R.color.fe_magazin_sigla_3,
    R.color.fe_magazin_sigla_4, R.color.fe_magazin_sigla_5, R.color.fe_magazin_sigla_6,
    R.color.fe_magazin_sigla_7, R.color.fe_magazin_sigla_8, R.color.fe_magazin_sigla_9)
// Filtru alb-negru (saturatie 0).
private val FARA_CULOARE = ColorMatrixColorFilter(
    ColorMatrix().apply { setSaturation(0f) })

/**
 * Magazine: bara cu siglele magazinelor (cel ales colorat, restul alb-negru), "Toate" deschide
 * foaia cu toate magazinele; dedesubt produsele magazinului ales, cu căutare și pagini.
 */
class StoreBrowseActivity : EcranActiuni() {
    // Created in render; select and aduInVedere read its single LinearLayout child, so they can
    // run only after render has built it for a non-empty store list.
    private lateinit var scroll: HorizontalScrollView
    private lateinit var cauta: EditText
    private val lista by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    /** (cod, nume, nr. produse) în ordinea serverului. */
    private val magazine = ArrayList<Triple<String, String, Int>>()
    // Code of the chosen store; empty until render picks one, which reincarca uses to choose
    // between reloading the stores and reloading the products.
    private var ales = ""
    // Count of products already shown, sent as the start index of the next page.
    private var offset = 0
    // Incremented by every produse call; a response is applied only if its captured value still
    // equals this, so a slower earlier request cannot append to a newer list.
    private var viewGen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        antet("Magazine")
        cauta = EditText(this).apply {
            hint = "Caută în magazin (SKU sau nume)"; isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.fe_magazin_cauta, 0, 0, 0); compoundDrawablePadding = dp(8)
            // Any editor action from the field restarts the listing from the first page with the
            // current query.
            setOnEditorActionListener { _, _, _ -> produse(true); true }
        }
        load()
    }

    override fun reincarca() { if (ales.isBlank()) load() else produse(true) }

    private fun load() = fetch({ Api.stores(this) }) { j ->
        magazine.clear()
        val arr = j.optJSONArray("stores")
        if (arr != null) for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i); val cod = s.optString("code")
            // Stores without a code are skipped; the name falls back to the code when txt gives
            // null.
            if (cod.isNotBlank()) magazine.add(Triple(cod, s.txt("name") ?: cod, s.optInt("products")))
        }
        render()
    }

    private fun render() {
        binding.box.removeAllViews()
        // With no stores the box shows only a message and returns before scroll is built.
        if (magazine.isEmpty()) {
            binding.box.addView(TextView(this).apply {
                text = "Niciun magazin."; setTextColor(Pal.c(R.color.textFaint)); textSize = 14f
                gravity = Gravity.CENTER; setPadding(dp(14), dp(24), dp(14), dp(24))
            }); return
        }
        // The empty LinearLayout added here is the row that select fills with logos.
        scroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(LinearLayout(this@StoreBrowseActivity)) }
        binding.box.addView(scroll)
        binding.box.addView(TextView(this).apply {
            text = "Toate magazinele (${magazine.size}) ›"; setTextColor(Pal.c(R.color.accentText)); textSize = 14f
            setTypeface(typeface, Typeface.BOLD); minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.fe_magazin_toate, 0, 0, 0); compoundDrawablePadding = dp(8)
            setPadding(dp(12), 0, dp(12), 0); setOnClickListener { foaieToate() }
        })
        (cauta.parent as? ViewGroup)?.removeView(cauta)
        // cauta and lista outlive each render, so each is first detached from its previous parent,
        // because Android rejects adding a view that already has one.
        binding.box.addView(cauta)
        (lista.parent as? ViewGroup)?.removeView(lista)
        binding.box.addView(lista)
        // Keeps the previous choice if it is still among the loaded stores, otherwise the first
        // store in server order.
        select(ales.takeIf { a -> magazine.any { it.first == a } } ?: magazine[0].first)
    }

    /** Sigla: inițialele pe cerc, culoarea după poziția magazinului; neales = alb-negru. */
    private fun sigla(i: Int, nume: String, activ: Boolean) = TextView(this).apply {
        // Splits the name on spaces, hyphens and dots and keeps the first two non-blank pieces,
        // each passed through AratIniFirstLetter and joined with no separator; "Casa Verde-Nord"
        // gives Casa and Verde.
        text = nume.split(' ', '-', '.').filter { it.isNotBlank() }.take(2).joinToString("", transform = AratIniFirstLetter)
        setTextColor(Color.WHITE); textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            // The colour index wraps around the nine resource colours, so the tenth store, index
            // 9, reuses the first colour.
            shape = GradientDrawable.OVAL; setColor(Pal.c(SIGLE[i % SIGLE.size]))
            // Inactive logos get the zero-saturation filter and draw their colour in grey.
            if (!activ) colorFilter = FARA_CULOARE
        }
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
    }

    /** Alege magazinul [cod]: redesenează bara și încarcă prima pagină de produse. */
    fun select(cod: String) {
        ales = cod
        // Rebuilds every entry instead of recolouring, so each logo's and caption's active look
        // follows cod.
        val rand = scroll.getChildAt(0) as LinearLayout
        rand.removeAllViews()
        magazine.forEachIndexed { i, (c, nume, n) ->
            rand.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                // The store code in the tag lets aduInVedere find this entry with findViewWithTag.
                tag = c; setPadding(dp(8), dp(8), dp(8), dp(4)); minimumWidth = dp(72)
                setOnClickListener { select(c) }
                addView(sigla(i, nume, c == cod))
                addView(TextView(this@StoreBrowseActivity).apply {
                    text = "$nume\n$n"; gravity = Gravity.CENTER; textSize = 11f; maxLines = 2
                    setTextColor(Pal.c(if (c == cod) R.color.ink1 else R.color.textFaint))
                })
            })
        }
        // Cleared before produse reads the query, so a newly chosen store starts with an
        // unfiltered first page.
        cauta.setText("")
        produse(true)
    }

    /** Derulează bara până la sigla magazinului ales. */
    fun aduInVedere() {
        val rand = scroll.getChildAt(0) as LinearLayout
        // Returns quietly when no entry carries the chosen code.
        val v = rand.findViewWithTag<View>(ales) ?: return
        // Posted so that left is read after layout; the 16 dp offset leaves a margin before the
        // logo and is clamped at zero for the first entries.
        scroll.post { scroll.smoothScrollTo(maxOf(0, v.left - dp(16)), 0) }
    }

    private fun foaieToate() {
        val dialog = BottomSheetDialog(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(16)) }
        magazine.forEachIndexed { i, (c, nume, n) ->
            col.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56); setPadding(dp(16), dp(6), dp(16), dp(6))
                // Each row gets its own action bound to its store code and index.
                val act = ArataToateAction(dialog, this@StoreBrowseActivity, Pair(c, i))
                setOnClickListener { act() }
                addView(sigla(i, nume, true))
                addView(TextView(this@StoreBrowseActivity).apply {
                    text = nume; setTextColor(Pal.c(R.color.ink1)); textSize = 15f
                    // In the sheet every logo is in colour, so only the bold name marks the
                    // current store.
                    setTypeface(typeface, if (c == ales) Typeface.BOLD else Typeface.NORMAL)
                    // Zero width with weight 1 lets the name take the space left between the logo
                    // and the count.
                    setPadding(dp(12), 0, 0, 0); layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                })
                addView(TextView(this@StoreBrowseActivity).apply {
                    text = "$n produse"; setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
                })
            })
        }
        dialog.setContentView(ScrollView(this).apply { addView(col) })
        dialog.show()
    }

    /** Produsele magazinului ales; [dinNou] = prima pagină, altfel următoarea sub cele afișate. */
    private fun produse(dinNou: Boolean) {
        // A fresh listing resets offset and clears the rows; paging keeps them and continues from
        // offset.
        if (dinNou) { offset = 0; lista.removeAllViews() }
        // Store, query and offset are captured now, so the request and its result use the values
        // from the moment of the call.
        val store = ales; val q = cauta.text.toString().trim(); val from = offset
        val gen = ++viewGen
        binding.progress.visibility = View.VISIBLE
        thread {
            // Request failures are caught into r and handled on the UI thread.
            val r = runCatching { Api.storeProducts(this, store, q, PAGINA, from) }
            runOnUiThread {
                // Ignores results for a closing screen or for a request that a newer produse call
                // has overtaken.
                if (isFinishing || isDestroyed || gen != viewGen) return@runOnUiThread
                // Hides the spinner and removes the previous "Mai multe…" row, so at most one such
                // row ends the list.
                binding.progress.visibility = View.GONE
                (lista.findViewWithTag<View>(MAI_MULTE))?.let { lista.removeView(it) }
                r.onSuccess { j ->
                    val arr = j.optJSONArray("products")
                    val n = arr?.length() ?: 0
                    // The empty message appears only on the first page; an empty later page adds
                    // nothing.
                    if (n == 0 && from == 0) lista.addView(TextView(this).apply {
                        text = if (q.isBlank()) "Niciun produs în magazin." else "Nimic pentru „$q”."
                        setTextColor(Pal.c(R.color.textFaint)); textSize = 14f; gravity = Gravity.CENTER
                        setPadding(dp(14), dp(24), dp(14), dp(24))
                    })
                    for (i in 0 until n) lista.addView(randProdus(arr!!.getJSONObject(i)))
                    // With PAGINA 100, a first page of 100 rows sets offset to 100, where the next
                    // request starts.
                    offset = from + n
                    // Only a full page adds a "Mai multe…" row; a page of 37 rows ends the list.
                    if (n == PAGINA) lista.addView(TextView(this).apply {
                        tag = MAI_MULTE; text = "Mai multe…"; setTextColor(Pal.c(R.color.accentText))
                        textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; minHeight = dp(48)
                        setOnClickListener { produse(false) }
                    })
                }.onFailure {
                    // Retry repeats the same kind of load: a failed first page starts over, and a
                    // failed later page asks again from the unchanged offset.
                    Feedback.error(this); lista.addView(eroare(it.message) { produse(from == 0) })
                }
            }
        }
    }

    private fun randProdus(p: JSONObject) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(8))
        val img = ImageView(this@StoreBrowseActivity).apply {
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(10) }
            setBackgroundResource(R.drawable.fe_magazin_fara_poza); scaleType = ImageView.ScaleType.CENTER_CROP
        }
        // The image is requested only when Api.imgUrl returns a URL; otherwise the placeholder
        // background stays.
        Api.imgUrl(this@StoreBrowseActivity, p.optString("image"))?.let { url ->
            Coil.imageLoader(img.context).enqueue(ImageRequest.Builder(img.context).data(url).target(img)
                .size(160, 160).crossfade(false).build())
        }
        addView(img)
        addView(LinearLayout(this@StoreBrowseActivity).apply {
            orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            addView(TextView(this@StoreBrowseActivity).apply {
                // The title falls back to the SKU when txt gives null.
                text = p.txt("title") ?: p.optString("sku")
                setTextColor(Pal.c(R.color.ink1)); textSize = 14f; maxLines = 2
            })
            addView(TextView(this@StoreBrowseActivity).apply {
                text = p.optString("sku").uppercase(); setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
            })
        })
        addView(TextView(this@StoreBrowseActivity).apply {
            // A zero, negative or missing qty is shown as "fără stoc".
            val are = p.optInt("qty") > 0
            text = if (are) "${p.optInt("qty")} buc" else "fără stoc"; textSize = 12f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(Pal.c(if (are) R.color.fe_magazin_stoc_text else R.color.fe_magazin_fara_stoc_text))
            background = GradientDrawable().apply {
                setColor(Pal.c(if (are) R.color.fe_magazin_stoc_fond else R.color.fe_magazin_fara_stoc_fond)); cornerRadius = dp(8).toFloat()
            }
            setPadding(dp(8), dp(4), dp(8), dp(4))
        })
    }

    private companion object {
        /**
         * Page size sent to the server and the row count that brings up "Mai multe…".
         */
        const val PAGINA = 100
        /**
         * Tag that marks the "Mai multe…" row so it can be found and removed before the next page
         * is appended.
         */
        const val MAI_MULTE = "mai_multe"
    }
}
