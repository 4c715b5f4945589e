/*
 * Shows a list of containers fetched through Api.containersList and, on tap, one container's
 * line-by-line received/expected status fetched through Api.containerExpected. Both screens are
 * drawn into the same binding.box, and each one clears it first, so only one of them is visible at
 * a time. Every fetch runs on a background thread and posts its result to the UI thread, where the
 * viewGen counter discards any answer that a later fetch has overtaken. showingRef records which
 * screen is meant to be showing, and refs, filled by render, supplies the order that the
 * Previous/Next buttons follow.
 */
package ro.norleza.awbscanner

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Containere grupate "PE DRUM"/"RECEPȚIONATE" (dupa `arrived_at`) — tap pe un rand → status
 * reconcilierii containerului (primit/asteptat pe fiecare linie), cu ‹/› intre containerele din lista.
 */
class ContainersActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding
    // Generatie: incrementata la fiecare incarcare — ignora callback-urile tardive de la o incarcare
    // mai veche.
    private var viewGen = 0
    // "" = lista de containere; altfel = ref-ul containerului afisat in ecranul de reconciliere.
    private var showingRef = ""
    // Ordinea din lista — ‹/› merg in ACEASTA ordine.
    private val refs = ArrayList<String>()

    /**
     * Wires Back, Home and Refresh, then starts on the list. Refresh re-fetches whichever screen
     * showingRef says is current, so it stays correct after navigating between containers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Containere"
        binding.btnBack.setOnClickListener {
            // Din reconciliere revine la LISTA (nu inchide tot ecranul)
            if (showingRef.isNotBlank()) { showingRef = ""; load() } else finish()
        }
        binding.btnHome.setOnClickListener { acasa() }
        binding.btnRefresh.visibility = View.VISIBLE
        binding.btnRefresh.setOnClickListener { if (showingRef.isNotBlank()) showRecon(showingRef) else load() }
        load()
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, at density 2.75,
     * dp(56) = 154 px and dp(9) = 24 px (24.75 truncated).
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * Fetches the container list and hands it to render. Any exception from the API call is caught
     * by runCatching and turned into a tappable error row instead of crashing the thread.
     */
    private fun load() {
        // Generatie: ignora rezultatul daca view-ul s-a schimbat intre timp (incarcare mai noua)
        val gen = ++viewGen
        binding.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { Api.containersList(this) }
            runOnUiThread {
                // Drops the result if the activity is closing or if another load/showRecon has
                // bumped viewGen since this fetch began. Touching binding after destroy, or
                // drawing an outdated screen over a newer one, is what this prevents.
                if (isFinishing || isDestroyed || gen != viewGen) return@runOnUiThread
                binding.progress.visibility = View.GONE
                // On failure, the box is replaced by a single message row whose tap calls load
                // again, so retrying needs no other button.
                r.fold({ render(it) }, { e ->
                    Feedback.error(this)
                    binding.box.removeAllViews()
                    binding.box.addView(TextView(this).apply {
                        text = (e.message ?: "Eroare") + " — atinge ca să reîncerci"
                        setTextColor(Pal.c(R.color.softDangerText)); textSize = 15f
                        setPadding(dp(14), dp(16), dp(14), dp(16))
                        setOnClickListener { load() }
                    })
                })
            }
        }
    }

    // Valoarea campului sau null daca lipseste, e goala ori e textul "null"
    private fun opt(o: JSONObject, k: String) = o.optString(k).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Rebuilds the list screen from the JSON "containers" array. It first refills refs, then draws
     * one header whenever the group changes, and then a row plus a divider for each container.
     */
    private fun render(j: JSONObject) {
        binding.box.removeAllViews()
        binding.title.text = "Containere"
        val list = j.optJSONArray("containers")
        // refs is rebuilt on every render and keeps only non-blank refs. Entries without a ref are
        // still drawn as rows, so a position in refs can differ from a row position in the box.
        refs.clear()
        if (list != null) for (i in 0 until list.length()) {
            val o = list.optJSONObject(i); val r = o?.optString("ref") ?: ""
            if (r.isNotBlank()) refs.add(r)
        }
        // A missing or empty array shows only the empty-state text and returns, leaving refs
        // empty.
        if (list == null || list.length() == 0) {
            binding.box.addView(TextView(this).apply {
                text = "Niciun container sincronizat încă (cronul rulează lunea)."
                setTextColor(Pal.c(R.color.textFaint)); textSize = 14f
                gravity = Gravity.CENTER; setPadding(dp(12), dp(24), dp(12), dp(24))
            }); return
        }
        // A header is emitted only when the group differs from the previous row's group, so the
        // server's order decides the headings. For example, an order of on the way, received, on
        // the way produces three headings.
        var group: String? = null
        for (i in 0 until list.length()) {
            val c = list.getJSONObject(i)
            val sosit = opt(c, "arrived_at")
            val g = if (sosit != null) "RECEPȚIONATE" else "PE DRUM"
            if (g != group) {
                group = g
                binding.box.addView(TextView(this).apply {
                    text = g; setTextColor(Pal.c(R.color.textSub)); textSize = 11f
                    setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.08f
                    setPadding(dp(12), dp(12), dp(12), dp(4))
                })
            }
            binding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56); setPadding(dp(12), dp(8), dp(12), dp(8))
                // Tapping the row opens the reconciliation for this ref. The ref is read from the
                // JSON object captured by this closure, not from refs.
                setOnClickListener { showRecon(c.optString("ref")) }
                addView(LinearLayout(this@ContainersActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(TextView(this@ContainersActivity).apply {
                        // The estimate suffix is added only while the container has not arrived.
                        // For example, ref "C1" with estimated "12.05" and no arrived_at shows "C1
                        // ·  est. 12.05", and the same entry with arrived_at shows just "C1".
                        text = c.optString("ref") + (opt(c, "estimated")?.let { if (sosit == null) "  ·  est. $it" else "" } ?: "")
                        setTextColor(Pal.c(R.color.ink1)); textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                    })
                    addView(TextView(this@ContainersActivity).apply {
                        // optInt yields 0 for missing counts, so an entry without numbers reads "0
                        // SKU · 0 buc așteptate · primit 0".
                        text = "${c.optInt("skus")} SKU · ${c.optInt("expected_qty")} buc așteptate · primit ${c.optInt("received_qty")}"
                        setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
                    })
                })
                addView(TextView(this@ContainersActivity).apply {
                    text = sosit ?: "PE DRUM"; setTextColor(Color.WHITE); textSize = 12f
                    setTypeface(typeface, Typeface.BOLD)
                    // The badge text is the arrival value itself, or "PE DRUM", and its fill is
                    // one of two fixed colours chosen by whether arrived_at is present.
                    background = GradientDrawable().apply { setColor(if (sosit != null) 0xFF2E7D32.toInt() else 0xFFB54708.toInt()); cornerRadius = dp(8).toFloat() }
                    setPadding(dp(9), dp(5), dp(9), dp(5))
                })
            })
            binding.box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    // Status reconciliere (read-only) al unui container — primit/asteptat pe fiecare linie
    private fun showRecon(ref: String) {
        // The previous ref is kept only for the failure path. showingRef is switched at once, so
        // Back and Refresh pressed while loading already act on the new container.
        val inainte = showingRef
        showingRef = ref
        val gen = ++viewGen   // ignora raspunsul unui showRecon vechi dupa altul mai nou / un load
        binding.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { Api.containerExpected(this, ref) }
            runOnUiThread {
                if (isFinishing || isDestroyed || gen != viewGen) return@runOnUiThread
                binding.progress.visibility = View.GONE
                r.fold({ j ->
                    binding.box.removeAllViews()
                    binding.title.text = ref
                    // indexOf returns -1 when the ref is not in refs, for example if showRecon
                    // runs before any list was rendered. The prev/next targets and the position
                    // counter below are all derived from this index.
                    val idx = refs.indexOf(ref)   // ordinea din LISTA
                    // bara de navigare: ‹ Anterior · Toate (=lista) · Urmatorul ›
                    binding.box.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(6), dp(4), dp(6), dp(4))
                        // Builds a nav button that is disabled and drawn with the faint colour
                        // when there is no target. With a target, the tap just calls showRecon
                        // again, which bumps viewGen and redraws the whole box.
                        fun navBtn(label: String, target: String?) = TextView(this@ContainersActivity).apply {
                            text = label; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
                            gravity = Gravity.CENTER; minHeight = dp(48)
                            setTextColor(Pal.c(if (target != null) R.color.accentText else R.color.textFaint))
                            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            isEnabled = target != null
                            if (target != null) setOnClickListener { showRecon(target) }
                        }
                        // For refs [A, B, C] at idx 1, Previous goes to A. At idx 0, getOrNull(-1)
                        // is null, so Previous is disabled. At idx -1, getOrNull(-2) is also null.
                        addView(navBtn("‹ Anterior", refs.getOrNull(idx - 1)?.takeIf { idx > 0 }))
                        addView(TextView(this@ContainersActivity).apply {
                            text = "Toate"; setTextColor(Pal.c(R.color.accentText))
                            textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                            minHeight = dp(48); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            setOnClickListener { showingRef = ""; load() }
                        })
                        // At the last index getOrNull returns null and Next is disabled. At idx -1
                        // it yields refs[0], so Next leads to the first container of the list.
                        addView(navBtn("Următorul ›", refs.getOrNull(idx + 1)))
                    })
                    // „primit X/Y (lipsă N)" + pozitia containerului in lista (ex. „3/12")
                    binding.box.addView(TextView(this).apply {
                        // The position suffix is omitted when the ref is not in refs or when the
                        // list holds only one container.
                        text = "$ref — primit ${j.optInt("received_qty")}/${j.optInt("expected_qty")}" +
                            " (lipsă ${j.optInt("missing_qty")})" +
                            if (idx >= 0 && refs.size > 1) "   ·   ${idx + 1}/${refs.size}" else ""
                        setTextColor(Pal.c(R.color.textSub)); textSize = 11f
                        setTypeface(typeface, Typeface.BOLD); setPadding(dp(12), dp(4), dp(12), dp(6))
                    })
                    // Without a "lines" array the screen stops after the nav bar and the totals
                    // row.
                    val lines = j.optJSONArray("lines") ?: return@fold
                    for (i in 0 until lines.length()) {
                        val l = lines.getJSONObject(i)
                        val st = l.optString("state")
                        binding.box.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            setPadding(dp(12), dp(8), dp(12), dp(8))
                            val img = ImageView(this@ContainersActivity).apply {
                                layoutParams = LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(8) }
                                setBackgroundResource(R.drawable.img_ph); scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                            // When imgUrl yields null, no request is made and the img_ph
                            // background stays as the thumbnail. Otherwise Coil loads the image
                            // into the view at a 160×160 size.
                            Api.imgUrl(this@ContainersActivity, l.optString("image"))?.let { url ->
                                Coil.imageLoader(img.context).enqueue(
                                    ImageRequest.Builder(img.context).data(url).target(img)
                                        .size(160, 160).crossfade(false).build()
                                )
                            }
                            addView(img)
                            addView(TextView(this@ContainersActivity).apply {
                                text = "${l.optInt("received")}/${l.optInt("expected")}"
                                setTextColor(Color.WHITE); textSize = 14f; setTypeface(typeface, Typeface.BOLD)
                                gravity = Gravity.CENTER; minWidth = dp(72)
                                background = GradientDrawable().apply {
                                    // "lipsa" and "surplus" each get their own fill, and any other
                                    // state, including an empty one, gets the third colour.
                                    setColor(when (st) { "lipsa" -> 0xFFD32F2F.toInt(); "surplus" -> 0xFFB54708.toInt(); else -> 0xFF2E7D32.toInt() })
                                    cornerRadius = dp(9).toFloat()
                                }
                                setPadding(dp(5), dp(4), dp(5), dp(4))
                            })
                            addView(LinearLayout(this@ContainersActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                setPadding(dp(10), 0, 0, 0)
                                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                                addView(TextView(this@ContainersActivity).apply {
                                    // The title falls back to the SKU when the field is missing,
                                    // blank or the text "null", because opt treats all three as
                                    // absent.
                                    text = opt(l, "title") ?: l.optString("sku")
                                    setTextColor(Pal.c(R.color.ink1)); textSize = 13f; maxLines = 2
                                })
                                // sub-rand: sku → real_sku · categorie · marcaj daca nu era pe lista
                                val sub = StringBuilder(l.optString("sku"))
                                // real_sku is shown in upper case after an arrow. For example, sku
                                // "ab1", real_sku "x9" and category "cat" give "ab1  →  X9  ·
                                // cat".
                                opt(l, "real_sku")?.let { sub.append("  →  ").append(it.uppercase()) }
                                opt(l, "category")?.let { sub.append("  ·  ").append(it) }
                                if (l.optBoolean("unexpected")) sub.append("  ·  NU ERA PE LISTĂ")
                                val subStr = sub.toString()
                                addView(TextView(this@ContainersActivity).apply {
                                    text = subStr
                                    setTextColor(Pal.c(R.color.textFaint)); textSize = 11f
                                })
                            })
                        })
                    }
                }, { e ->
                    Feedback.error(this)
                    // The error is only a toast and the screen keeps its previous content, so
                    // showingRef goes back to what that content shows, for Back and Refresh.
                    toast(e.message ?: "Eroare"); showingRef = inainte
                })
            }
        }
    }
}
