/*
 * Shows consumable stock on one screen that swaps between a list and a per-code detail view, both
 * drawn by hand into viewBinding.box. Each network call runs on a plain Thread and posts back
 * through runOnUiThread, where the result is dropped if the activity is finishing or destroyed.
 * load() and showDetail() bump viewGen so only the newest list or detail fetch draws, and
 * showingCode decides which of the two the back, refresh and save paths reload. Dialogs for edit,
 * assign, consume, loss, shelf add and delete send one change and then reload. A hardware scan
 * either fills the open edit dialog's barcode field or looks the code up and opens its detail.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import org.json.JSONObject

import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Consumabile (ambalare etc.): cantitate pe rafturi + asignare consum automat la comenzi.
 * Lista și detaliul se schimbă în aceeași activitate (view-swap după [showingCode]).
 */
class ConsumablesActivity : BazaActivity() {
    /**
     * Inflated in onCreate before any other use. Both views clear and refill its box container and
     * toggle its progress bar.
     */
    private lateinit var viewBinding: ActivityActionsBinding

    /** Scanare hardware:
     *  - scanTarget setat (dialogul de edit): codul cade in casuta,
     *  - altfel: lookup cod→SKU (kind=product, sku cu prefixul "cons-") → deschide
     *    detaliul consumabilului. */
    private var scanReceiver: BroadcastReceiver? = null
    /**
     * Set only while the edit dialog is open, and cleared by that dialog's dismiss listener. While
     * it is set, scans go straight into this field with no lookup.
     */
    private var scanTarget: EditText? = null
    /**
     * True while a scan lookup is in flight. Scans that arrive meanwhile are ignored, not queued.
     * It is reset on the UI thread in both result branches, including when the activity is
     * finishing.
     */
    private var scanBusy = false

    /** Guard anti dublu-tap pentru ștergere și punere pe raft. */
    private var putBusy = false

    /** Generația fetch-ului curent: fiecare load()/showDetail() o incrementează,
     *  iar rezultatul unui fetch mai vechi e ignorat. */
    var viewGen = 0

    /** Consumabilul deschis pe ecran (gol = lista). */
    var showingCode = ""

    /**
     * Wires the header buttons to the list/detail swap and starts the first fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        viewBinding.title.text = "Consumabile"
        viewBinding.btnBack.setOnClickListener {
            // In the detail view, back returns to the list inside this activity. Only on the list
            // does it close the activity.
            if (showingCode.isNotBlank()) {
                showingCode = ""
                load()
            } else finish()
        }
        viewBinding.btnHome.setOnClickListener { acasa(this) }
        // reîncarcă detaliul deschis sau lista
        viewBinding.btnRefresh.visibility = View.VISIBLE
        viewBinding.btnRefresh.setOnClickListener {
            // Refresh reloads whichever view showingCode marks as open.
            if (showingCode.isNotBlank()) showDetail(showingCode) else load()
        }
        // showingCode starts empty, so this first fetch draws the list.
        load()

    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so scans reach this screen only
        // while it is in front. The returned receiver is kept so the same one can be passed back
        // to unregister.
        scanReceiver = HardwareScan.register(this) { onScan(it) }
    }

    override fun onPause() {
        super.onPause()
        HardwareScan.unregister(this, scanReceiver)
        scanReceiver = null
    }

    /**
     * Routes one hardware scan: into the edit dialog if it is open, otherwise through a lookup
     * that may open a consumable's detail.
     */
    private fun onScan(code: String) {
        val c = code.trim()
        // Scans that are empty or only whitespace after trimming are dropped silently.
        if (c.isBlank()) return
        // dialogul de edit consumabil e deschis → codul cade în căsuța de barcode.
        scanTarget?.let {
            it.setText(c)
            Feedback.ok(this)
            return
        }
        if (scanBusy) return
        scanBusy = true
        viewBinding.progress.visibility = View.VISIBLE
        Thread {
            // runCatching turns any exception from the call into a failure result. Its message, or
            // a fallback text, is shown in the onFailure branch.
            val r = runCatching { Api.scan(this, c) }
            runOnUiThread {
                // When the activity is going away, only the busy flag is cleared and nothing is
                // drawn.
                if (isFinishing || isDestroyed) {
                    scanBusy = false
                    return@runOnUiThread
                }
                scanBusy = false
                viewBinding.progress.visibility = View.GONE
                r.onSuccess { j ->
                    val kind = j.optString("kind")
                    val sku = j.optString("sku")
                    // Only a product whose SKU starts with cons- opens a detail. For example, kind
                    // product with sku cons-x calls showDetail("cons-x"). Any other kind or SKU
                    // warns and names the SKU, or the scanned code when the SKU is blank.
                    if (kind == "product" && sku.startsWith("cons-")) showDetail(sku)
                    else {
                        Feedback.warn(this)
                        toast("Nu e consumabil: ${sku.ifBlank { c }}")
                    }
                }.onFailure {
                    Feedback.error(this)
                    toast(it.message ?: "Cod necunoscut")
                }
            }
        }.start()
    }

    /**
     * Converts dp to pixels, truncating. For example, 12 at density 2.625 gives 31.5, stored as
     * 31.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /** Etichetă de secțiune (text mic, bold, spațiat). */
    private fun section(t: String) = TextView(this).apply {
        text = t
        setTextColor(Pal.c(R.color.textSub))
        textSize = 11f
        setTypeface(typeface, Typeface.BOLD)
        letterSpacing = 0.08f
        setPadding(dp(12), dp(14), dp(12), dp(4))
    }

    // ===== Fetch-uri =====

    fun load() {
        // Captures this fetch's generation. A later load or showDetail raises viewGen, and this
        // result is then discarded.
        val mine = ++viewGen
        viewBinding.progress.visibility = View.VISIBLE
        Thread {
            val r = runCatching { Api.consumables(this) }
            runOnUiThread {
                // For example, load takes generation 1, then a tap calls showDetail and takes 2.
                // When the list result arrives, 1 != 2, so it is dropped and cannot overwrite the
                // detail.
                if (isFinishing || isDestroyed || mine != viewGen) return@runOnUiThread
                viewBinding.progress.visibility = View.GONE
                // On failure, the box is replaced by one error row whose tap calls load again.
                r.onSuccess(::render).onFailure {
                    Feedback.error(this); viewBinding.box.removeAllViews()
                    viewBinding.box.addView(TextView(this).apply {
                        text = (it.message ?: "Eroare") + " — atinge ca să reîncerci"
                        setTextColor(Pal.c(R.color.softDangerText)); textSize = 15f
                        setPadding(dp(14), dp(16), dp(14), dp(16)); setOnClickListener { load() }
                    })
                }
            }
        }.start()
    }

    /**
     * Rebuilds the whole list: a create button first, then one row plus a divider per consumable.
     */
    private fun render(j: JSONObject) {
        viewBinding.box.removeAllViews()
        viewBinding.box.addView(TextView(this).apply {
            text = "Consumabil nou"
            textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(Pal.c(R.color.accentText)); minHeight = dp(48)
            background = GradientDrawable().apply {
                setColor(Pal.c(R.color.primarySoft)); cornerRadius = dp(12).toFloat()
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), dp(8), dp(10), dp(4)) }
            // A null argument makes editDialog open as a create form with the code field enabled.
            setOnClickListener { editDialog(null) }
        })
        val arr = j.optJSONArray("consumables")
        // A missing or empty array shows a placeholder and returns. The create button above stays
        // available.
        if (arr == null || arr.length() == 0) {
            viewBinding.box.addView(TextView(this).apply {
                text = "Niciun consumabil. Adaugă primul aici."
                setTextColor(Pal.c(R.color.textFaint))
                textSize = 14f; gravity = Gravity.CENTER; setPadding(dp(14), dp(24), dp(14), dp(24))
            })
            return
        }
        for (i in 0 until arr.length()) {
            val c = arr.getJSONObject(i)
            // The server-sent low flag alone drives the red pill and the threshold note. No
            // comparison with qty is made here.
            val low = c.optBoolean("low")
            viewBinding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56); setPadding(dp(12), dp(8), dp(12), dp(8))
                // The row keeps its own JSON object, so a tap opens the detail for that row's
                // code.
                setOnClickListener { showDetail(c.optString("code")) }
                // Pastila cantitatii: roșie sub prag, altfel verde.
                addView(TextView(this@ConsumablesActivity).apply {
                    text = c.optInt("qty").toString(); setTextColor(Color.WHITE)
                    textSize = 17f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                    minWidth = dp(64)
                    background = GradientDrawable().apply {
                        setColor(if (low) 0xFFD32F2F.toInt() else 0xFF00695C.toInt())
                        cornerRadius = dp(10).toFloat()
                    }
                    setPadding(dp(8), dp(6), dp(8), dp(6))
                })
                addView(LinearLayout(this@ConsumablesActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
                    // Zero width with weight 1 makes the text column take all space between the
                    // quantity pill and the chevron.
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(TextView(this@ConsumablesActivity).apply {
                        text = c.optString("name"); setTextColor(Pal.c(R.color.ink1))
                        textSize = 15f; setTypeface(typeface, Typeface.BOLD); maxLines = 2
                    })
                    addView(TextView(this@ConsumablesActivity).apply {
                        // The count of assigned entries, or 0 when the array is absent. It only
                        // picks the wording below.
                        val nAsg = c.optJSONArray("assigned")?.length() ?: 0
                        val asg = if (nAsg > 0) " · pe $nAsg produse" else " · neasignat"
                        // For example, code x with used_30d 4 and 3 assignments reads "x · 4
                        // folosite/30z · pe 3 produse". When low, " · SUB PRAG (min_qty)" is
                        // appended.
                        text = "${c.optString("code")} · ${c.optInt("used_30d")} folosite/30z$asg" +
                            if (low) " · SUB PRAG (${c.optInt("min_qty")})" else ""
                        setTextColor(Pal.c(if (low) R.color.softDangerText else R.color.textFaint))
                        textSize = 12f
                    })
                })
                addView(TextView(this@ConsumablesActivity).apply {
                    text = "›"; setTextColor(Pal.c(R.color.chevron)); textSize = 20f
                })
            })
            // The divider is one raw pixel high, not one dp.
            viewBinding.box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 1)
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    /**
     * showingCode is set before the fetch starts, so back and refresh already act on this code
     * while it loads.
     */
    fun showDetail(code: String) {
        showingCode = code
        val mine = ++viewGen
        viewBinding.progress.visibility = View.VISIBLE
        Thread {
            val r = runCatching { Api.consumableGet(this, code) }
            runOnUiThread {
                // The same generation check as in load, so only the newest list or detail request
                // draws.
                if (isFinishing || isDestroyed || mine != viewGen) return@runOnUiThread
                viewBinding.progress.visibility = View.GONE
                r.onSuccess(::renderDetail).onFailure {
                    Feedback.error(this); toast(it.message ?: "Eroare")
                    // On failure showingCode is cleared, so back and refresh treat the screen as
                    // the list. The box keeps what it showed before.
                    showingCode = ""
                }
            }
        }.start()
    }

    /**
     * Rebuilds the detail in a fixed order: back link, header, two action rows, shelves,
     * assignments, then history.
     */
    private fun renderDetail(d: JSONObject) {
        viewBinding.box.removeAllViews()
        val code = d.optString("code")
        viewBinding.box.addView(TextView(this).apply {
            text = "‹ Înapoi la consumabile"; setTextColor(Pal.c(R.color.accentText))
            textSize = 14f; setTypeface(typeface, Typeface.BOLD); minHeight = dp(48)
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener {
                showingCode = ""   // view-swap, nu intent nou
                load()
            }
        })
        viewBinding.box.addView(TextView(this).apply {
            // When unit is blank, buc is shown.
            text = "${d.optString("name")} — ${d.optInt("qty")} ${d.optString("unit").ifBlank { "buc" }} pe rafturi"
            setTextColor(Pal.c(R.color.ink1)); textSize = 17f
            setTypeface(typeface, Typeface.BOLD); setPadding(dp(12), dp(2), dp(12), dp(2))
        })
        // The literal text "null" is treated the same as a missing barcode.
        val bc = d.optString("barcode").takeIf { it.isNotBlank() && it != "null" }
        viewBinding.box.addView(TextView(this).apply {
            text = "$code" + (bc?.let { " · barcode $it" } ?: " · fără barcode") +
                (if (d.optInt("min_qty") > 0) " · prag ${d.optInt("min_qty")}" else "")
            setTextColor(Pal.c(R.color.textFaint)); textSize = 12f; setPadding(dp(12), 0, dp(12), dp(4))
        })

        // acțiuni: asignare / consum manual / pierdere / editare
        viewBinding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), dp(4), dp(8), dp(4))
            // Four buttons of equal weight share one row. Each opens a dialog bound to this code.
            addView(actionButton("Asignează produs", 0xFF2F54EB.toInt(),
                Pal.c(R.color.primarySoft)) { assignDialog(code) })
            // The reason string "manual" passes unchanged through consumeDialog to doConsume.
            addView(actionButton("Consum manual", Pal.c(R.color.softAmberText),
                Pal.c(R.color.amberSoft)) { consumeDialog(code, "manual") })
            addView(actionButton("Pierdere", Pal.c(R.color.softDangerText),
                Pal.c(R.color.dangerSoft)) { lossDialog(code) })
            // Passing the detail object puts editDialog in edit mode, with the code field locked
            // and the fields prefilled.
            addView(actionButton("Editează", Pal.c(R.color.textSub),
                Pal.c(R.color.card2)) { editDialog(d) })
        })

        // pune pe raft manual + etichetă barcode + ștergere consumabil
        viewBinding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), 0, dp(8), dp(4))
            // Opens the shelf picker first; the quantity is asked only after a shelf is chosen.
            addView(actionButton("Pune pe raft (manual)", Color.WHITE, 0xFF00695C.toInt()) {
                addToShelfDialog(code, d)
            })
            addView(actionButton("Etichetă barcode (PDF)", 0xFF2F54EB.toInt(),
                Pal.c(R.color.primarySoft)) {
                val nm = d.optString("name").takeIf { it.isNotBlank() }
                // The label screen gets a function that builds the URL from the Context it
                // supplies. The name is passed as null when blank.
                Eticheta.arata(this@ConsumablesActivity, code, nm, { ctx -> Api.consumableLabelUrl(ctx, code) }, "cons")
            })
            // The detail object is passed so the confirmation can state the counts of assignments
            // and shelf stock.
            addView(actionButton("Șterge", Pal.c(R.color.softDangerText),
                Pal.c(R.color.dangerSoft)) { deleteDialog(code, d) })
        })

        // pe rafturi — apăsare = deschide raftul (corectarea vine la fața locului)
        viewBinding.box.addView(section("PE RAFTURI (corecții: intră pe raft și mișcă stepperul)"))
        // Each shelf row opens ShelfViewActivity with that shelf's code as the "code" extra.
        // Quantities are not edited on this screen.
        val sh = d.optJSONArray("shelves")
        if (sh == null || sh.length() == 0) viewBinding.box.addView(TextView(this).apply {
            text = "Nu e pe niciun raft. Pune-l din Primire."
            setTextColor(Pal.c(R.color.textFaint)); textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6))
        }) else for (i in 0 until sh.length()) {
            val row = sh.getJSONObject(i)
            viewBinding.box.addView(TextView(this).apply {
                text = "${row.optString("name")}    ${row.optInt("qty")} buc"
                setTextColor(Pal.c(R.color.ink1)); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(4))
                setOnClickListener {
                    startActivity(Intent(this@ConsumablesActivity, ShelfViewActivity::class.java)
                        .putExtra("code", row.optString("code")))
                }
            })
        }

        // asignari consum automat (tap = editeaza cantitatea per produs)
        viewBinding.box.addView(section("SE CONSUMĂ AUTOMAT LA (tap = schimbi cantitatea)"))
        // Each assignment row shows the per-piece quantity pill, the product title and the
        // uppercased SKU.
        val asg = d.optJSONArray("assigned")
        if (asg == null || asg.length() == 0) viewBinding.box.addView(TextView(this).apply {
            text = "Neasignat — nu se consumă automat la nicio comandă."
            setTextColor(Pal.c(R.color.textFaint)); textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6))
        }) else for (i in 0 until asg.length()) {
            val row = asg.getJSONObject(i)
            viewBinding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(48); setPadding(dp(12), dp(4), dp(12), dp(4))
                setOnClickListener {
                    // A tap reopens assignDialog prefilled with this SKU and qty_per, which locks
                    // the SKU field. qty_per falls back to 1.0 when absent.
                    assignDialog(code, row.optString("sku"), row.optDouble("qty_per", 1.0))
                }
                addView(TextView(this@ConsumablesActivity).apply {
                    val q = row.optDouble("qty_per", 1.0)
                    // Whole numbers drop the decimal part: 2.0 shows "2/buc" while 0.5 shows
                    // "0.5/buc".
                    text = "${if (q == Math.rint(q)) q.toInt().toString() else q.toString()}/buc"
                    setTextColor(Color.WHITE); textSize = 13f; setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER; minWidth = dp(56)
                    background = GradientDrawable().apply { setColor(0xFF2F54EB.toInt()); cornerRadius = dp(9).toFloat() }
                    setPadding(dp(6), dp(4), dp(6), dp(4))
                })
                addView(LinearLayout(this@ConsumablesActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(TextView(this@ConsumablesActivity).apply {
                        text = row.optString("title"); setTextColor(Pal.c(R.color.ink1))
                        textSize = 13f; maxLines = 2
                    })
                    addView(TextView(this@ConsumablesActivity).apply {
                        text = row.optString("sku").uppercase()
                        setTextColor(Pal.c(R.color.textFaint)); textSize = 11f
                    })
                })
            })
        }

        // istoric consum
        viewBinding.box.addView(section("ISTORIC RECENT"))
        // Each event becomes one line: timestamp, delta, translated reason and, if present, the
        // order.
        val ev = d.optJSONArray("events")
        if (ev == null || ev.length() == 0) viewBinding.box.addView(TextView(this).apply {
            text = "Niciun consum încă."
            setTextColor(Pal.c(R.color.textFaint)); textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(12))
        }) else for (i in 0 until ev.length()) {
            val e = ev.getJSONObject(i)
            // Known reason codes map to display words. Any other code is shown as received.
            val reason = e.optString("reason").let {
                when (it) {
                    "manual" -> "manual"; "order" -> "comandă"; "packing" -> "ambalare"
                    "lost" -> "PIERDUT"; "damaged" -> "DETERIORAT"; "lipsa" -> "LIPSĂ STOC"
                    else -> e.optString("reason")
                }
            }
            // The order part is skipped when blank or when it is the literal text "null".
            val ord = e.optString("order").takeIf { it != "null" && it.isNotBlank() }
            viewBinding.box.addView(TextView(this).apply {
                // Keeps the first 16 characters and swaps T for a space. A YYYY-MM-DDThh:mm:ss
                // value becomes YYYY-MM-DD hh:mm.
                text = "${e.optString("ts").take(16).replace("T", " ")}   " +
                    "${e.optDouble("delta").toInt()}   $reason" + (ord?.let { "  ·  $it" } ?: "")
                // The test uses the mapped words, so the loss-type reasons lost, damaged and lipsa
                // turn red.
                textSize = 12f; setTextColor(Pal.c(
                    if (reason == "PIERDUT" || reason == "DETERIORAT" || reason == "LIPSĂ STOC")
                        R.color.softDangerText else R.color.textFaint))
                setPadding(dp(12), dp(3), dp(12), dp(3))
            })
        }
    }

    /**
     * Builds a rounded, bold, weight-1 button so any number of them split a row equally.
     */
    private fun actionButton(label: String, fg: Int, bg: Int, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 13f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        setTextColor(fg); minHeight = dp(48)
        background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(10).toFloat() }
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = dp(3); marginEnd = dp(3)
        }
        setOnClickListener { onClick() }
    }

    /**
     * Builds a dialog field with a hint and an optional prefill.
     */
    private fun input(hint: String, numeric: Boolean = false, prefill: String = ""): EditText =
        EditText(this).apply {
            this.hint = hint
            // Numeric fields accept a decimal point. Callers using toIntOrNull then read "2.5" as
            // null and fall back to 0.
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(prefill)
        }

    // ===== Dialoguri =====

    private fun editDialog(existing: JSONObject?) {
        // Builds a single dialog for both create (null) and edit (a detail object), then upserts.
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
        }
        val name = input("Nume (ex: Cutie carton M)", prefill = existing?.optString("name") ?: "")
        val code = input("Cod (ex: cutie-m)", prefill = existing?.optString("code") ?: "").apply {
            // The code is the key sent to the upsert, so it stays fixed when editing an existing
            // consumable.
            isEnabled = (existing == null) // codul nu se schimba la editare
        }
        val bc = input("Barcode (scanează-l aici sau tastează)",
            prefill = existing?.optString("barcode")?.takeIf { it != "null" } ?: "")
        val minQ = input("Prag alertă stoc (0 = fără)", numeric = true,
            prefill = (existing?.optInt("min_qty") ?: 0).toString())
        listOf(name, code, bc, minQ).forEach { wrap.addView(it) }
        // scanare hardware → cade in casuta de barcode; se șterge la închidere
        scanTarget = bc
        AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Consumabil nou" else "Editează consumabilul")
            .setView(wrap)
            .setOnDismissListener { scanTarget = null }
            .setPositiveButton("Salvează") { _, _ ->
                val n = name.text.toString().trim(); val c = code.text.toString().trim()
                // Name and code are required. A blank one shows a toast and sends nothing.
                if (n.isBlank() || c.isBlank()) return@setPositiveButton toast("Nume + cod obligatorii")
                Thread {
                    val r = runCatching {
                        // An unparsable threshold, such as "2.5" or an empty field, is sent as 0.
                        Api.consumableUpsert(this, c, n, minQ.text.toString().trim().toIntOrNull() ?: 0,
                            bc.text.toString().trim())
                    }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        r.onSuccess { j ->
                            Feedback.ok(this); toast("Salvat: ${j.optString("code")}")
                            // The view reloads with the code the server returns: the detail if one
                            // is open, otherwise the list.
                            if (showingCode.isNotBlank()) showDetail(j.optString("code")) else load()
                        }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                    }
                }.start()
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

    /**
     * Creates, changes or removes the link that consumes this consumable per piece of a product.
     */
    private fun assignDialog(code: String, prefillSku: String = "", prefillQty: Double = 1.0) {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
        }
        val sku = input("SKU produs (ex: ha-0937)", prefill = prefillSku)
        // A prefilled SKU means an existing assignment is being edited, so only its quantity can
        // change.
        sku.isEnabled = prefillSku.isBlank() // sku-ul nu se schimba la editare
        val qty = input("Câte se consumă per bucată (0 = șterge asignarea)", numeric = true,
            prefill = if (prefillQty == Math.rint(prefillQty)) prefillQty.toInt().toString() else prefillQty.toString())
        wrap.addView(sku); wrap.addView(qty)
        AlertDialog.Builder(this)
            .setTitle("Se consumă automat la fiecare comandă cu produsul")
            .setView(wrap)
            .setPositiveButton("Salvează") { _, _ ->
                val s = sku.text.toString().trim()
                // A comma is accepted as the decimal mark, so "1,5" becomes 1.5. 0 is sent as is,
                // and the hint says it removes the assignment.
                val q = qty.text.toString().trim().replace(',', '.').toDoubleOrNull()
                if (s.isBlank() || q == null) return@setPositiveButton toast("SKU + cantitate obligatorii")
                Thread {
                    val r = runCatching { Api.consumableAssign(this, s, code, q) }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        r.onSuccess { j ->
                            Feedback.ok(this)
                            // The response's removed flag picks the message between a removed
                            // assignment and a saved one.
                            toast(if (j.optBoolean("removed")) "Asignare ștearsă" else "Asignat: $s")
                            // The detail reloads so the assignment list shows the change.
                            showDetail(code)
                        }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                    }
                }.start()
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

    /** Stergerea consumabilului, cu consecintele explicate: produsele pierd
     *  asignarea (consumul automat se oprește), stocul de pe rafturi ramane,
     *  istoricul de consum ramane in jurnal. */
    private fun deleteDialog(code: String, d: JSONObject) {
        // These counts only decide which warning lines the message contains. For example, 0
        // assignments omits the auto-consumption line.
        val shelfQty = d.optInt("qty")
        val asg = d.optJSONArray("assigned")?.length() ?: 0
        val msg = buildString {
            append("Ștergi consumabilul „${d.optString("name")}”?")
            if (asg > 0) append("\n\n• Cele $asg asignări se șterg — consumul automat la comenzi SE OPREȘTE.")
            if (shelfQty > 0) append("\n• Pe rafturi rămân $shelfQty buc — le scoți din rafturi separat, dacă vrei.")
            append("\n\nIstoricul de consum rămâne în jurnal.")
        }
        AlertDialog.Builder(this)
            .setTitle("Șterge consumabilul")
            .setMessage(msg)
            .setPositiveButton("Da, șterge") { _, _ ->
                if (putBusy) return@setPositiveButton
                // putBusy is shared with the shelf add dialog, so either action blocks the other
                // until its result arrives.
                putBusy = true
                // Taking a generation invalidates any pending list or detail fetch. If another
                // fetch starts before the delete returns, the delete result is dropped with no
                // reload.
                val mine = ++viewGen
                Thread {
                    val r = runCatching { Api.consumableDelete(this, code) }
                    runOnUiThread {
                        // putBusy is cleared before the stale check, so a dropped result still
                        // re-enables the buttons.
                        putBusy = false
                        if (isFinishing || isDestroyed || mine != viewGen) return@runOnUiThread
                        r.onSuccess {
                            Feedback.ok(this); toast("Șters: ${d.optString("name")}")
                            showingCode = ""   // înapoi la listă
                            // After a delete the view returns to the list, since the detail no
                            // longer has anything to show.
                            load()
                        }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                    }
                }.start()
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

    /** Pune consumabilul pe un raft ales manual (ShelfPicker) + cantitatea care intră. */
    private fun addToShelfDialog(code: String, d: JSONObject) {
        // ShelfPicker supplies the chosen shelf's code and name. The quantity dialog is built
        // inside that callback.
        ShelfPicker.show(this, "Pe ce raft pui ${d.optString("name")}?", code) { shCode, shName ->
            val qty = input("Câte bucăți INTRĂ? (se adună peste ce e acolo)", numeric = true, prefill = "")
            val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(qty) }
            AlertDialog.Builder(this)
                .setTitle("$shName — câte intră?")
                .setView(wrap)
                .setPositiveButton("Pune") { _, _ ->
                    if (putBusy) return@setPositiveButton
                    // Empty or non-integer text becomes 0 and is rejected. For example, "3" adds 3
                    // while "2.5" is refused.
                    val n = qty.text.toString().trim().toIntOrNull() ?: 0
                    if (n <= 0) return@setPositiveButton toast("Cantitate invalidă")
                    putBusy = true
                    Thread {
                        val r = runCatching { Api.shelfAdd(this, shCode, code, n) }
                        runOnUiThread {
                            putBusy = false
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            r.onSuccess { j ->
                                Feedback.ok(this)
                                // The total comes from the response's qty.
                                toast("+$n pe $shName (total ${j.optInt("qty")})")
                                showDetail(code)
                            }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                        }
                    }.start()
                }
                .setNegativeButton("Renunță", null)
                .show()
        }
    }

    /**
     * Asks for a whole number of pieces, then passes the caller's reason to doConsume.
     */
    private fun consumeDialog(code: String, reason: String) {
        val qty = input("Câte bucăți?", numeric = true, prefill = "1")
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(qty) }
        AlertDialog.Builder(this)
            .setTitle("Consum manual").setView(wrap)
            .setPositiveButton("Scade") { _, _ ->
                val n = qty.text.toString().trim().toIntOrNull() ?: 0
                // Zero, negative and non-integer values are rejected before any request is made.
                if (n <= 0) return@setPositiveButton toast("Cantitate invalidă")
                doConsume(code, n, reason)
            }
            .setNegativeButton("Renunță", null).show()
    }

    /**
     * Both the Pierdut and Deteriorat buttons read the same field and differ only in the reason
     * sent: lost or damaged.
     */
    private fun lossDialog(code: String) {
        val qty = input("Câte bucăți?", numeric = true, prefill = "1")
        val wrap = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(qty) }
        AlertDialog.Builder(this)
            .setTitle("Pierdere de consumabil").setView(wrap)
            .setPositiveButton("Pierdut") { _, _ ->
                val n = qty.text.toString().trim().toIntOrNull() ?: 0
                if (n > 0) doConsume(code, n, "lost") else toast("Cantitate invalidă")
            }
            .setNeutralButton("Deteriorat") { _, _ ->
                val n = qty.text.toString().trim().toIntOrNull() ?: 0
                if (n > 0) doConsume(code, n, "damaged") else toast("Cantitate invalidă")
            }
            .setNegativeButton("Renunță", null).show()
    }

    /**
     * Sends one consumption with no busy guard, then reloads the detail on success.
     */
    private fun doConsume(code: String, qty: Int, reason: String) {
        Thread {
            val r = runCatching { Api.consumableConsume(this, code, qty, reason) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                r.onSuccess { j ->
                    Feedback.ok(this); toast("Scăzut: ${j.optInt("taken")} buc")
                    showDetail(code)
                }.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
            }
        }.start()
    }

}
