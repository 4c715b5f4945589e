/*
 * Runs the goods-receiving screen: every scanned code (camera, hardware receiver or typed) goes
 * into a FIFO queue that drainScans looks up one at a time with Api.scan on a background thread. A
 * product result is either received at once (bax quantity or continuous ×1 mode) or opens a
 * quantity dialog, and receiveIn posts it with Api.stagingIn under the session ref typed in
 * refInput. Scans are serialized by draining, and receives by busy plus the deTrimis queue; a
 * direct receive holds draining until its onDone, so the next scan waits for it. Successful
 * receives update the local received list, re-read the container reconciliation into recon and
 * rebuild the screen in redraw, or in showRecon while the reconciliation view is open. Each
 * background result returns through runOnUiThread and is dropped if the activity is finishing or
 * destroyed.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Primire marfă: scanezi produsul și intră în staging (marfă de primit).
 * Pe raft se pune apoi din "Punere la raft".
 */
class PrimireActivity : BazaActivity() {

    /**
     * Set in onCreate; every method that fills binding.box depends on it having run first.
     */
    private lateinit var binding: ActivityActionsBinding
    /**
     * Created once in onCreate and re-attached by every redraw, so the typed ref survives
     * rebuilds; receiveIn, importDialog and refreshRecon each read its trimmed text at the moment
     * they start.
     */
    private lateinit var refInput: EditText
    /**
     * True while one receiveIn request is in flight; read and written only on the UI thread, so no
     * locking is used.
     */
    private var busy = false
    /**
     * Holds trimmed, non-blank codes in arrival order; duplicates are kept, so scanning the same
     * code twice processes it twice.
     */
    private val scanQueue = ArrayDeque<String>()
    /**
     * True while one code is being looked up, or while its direct receive is still pending;
     * drainScans returns at once while it is set.
     */
    internal var draining = false
    /**
     * The quantity or import dialog on screen, so opening a new one dismisses the old one first.
     */
    private var openDialog: AlertDialog? = null
    /** Primirile cerute cât altă primire era în curs; pleacă pe rând, după ea. */
    private val deTrimis = ArrayDeque<() -> Unit>()
    /** Mod continuu ×1: fiecare scan primește direct o bucată. Persistă între scan-uri. */
    private var continuous = false
    /** Sesiunea curentă: linii primite (sku, title, qty) afișate local. */
    private val received = ArrayList<Triple<String, String, Int>>()
    /** Reconcilierea containerului: primit vs lista de așteptare. */
    private var recon: JSONObject? = null
    /** true → randează inline reconcilierea (până apeși înapoi). */
    private var viewingRecon = false
    /**
     * Registered while the activity is constructed, because the Activity Result API needs
     * registration before the activity starts; the returned "code" extra goes through onScan like
     * a hardware scan.
     */
    private val cameraScan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) r.data?.getStringExtra("code")?.let { onScan(it) }
    }
    /** Receiver scan hardware. */
    private var scanReceiver: BroadcastReceiver? = null

    /**
     * refInput must exist before the first redraw, because redraw adds it to binding.box.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Primire marfă"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa() }

        // Câmp sesiune / container (ex. "Container 43").
        refInput = EditText(this).apply {
            hint = "Sesiune / container (ex. Container 43)"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            textSize = 15f
            // Schimbarea refului resetează reconcilierea afișată.
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // A ref that no longer matches recon's "ref" clears the reconciliation; redraw
                    // is not called here, so the banner goes away at the next rebuild, and the
                    // cleared viewingRecon stops a later refresh from jumping into the
                    // reconciliation view.
                    if (recon != null && recon?.optString("ref") != s?.toString()?.trim()) {
                        recon = null
                        viewingRecon = false
                    }
                }
            })
        }
        redraw()
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause, so hardware scans arrive only while
        // this screen is in the foreground.
        scanReceiver = HardwareScan.register(this) { onScan(it) }
    }

    override fun onPause() {
        super.onPause()
        HardwareScan.unregister(this, scanReceiver)
        scanReceiver = null
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(48) gives 132 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * Shared entry for camera, hardware and typed codes; blanks are ignored.
     */
    private fun onScan(code: String) {
        val c = code.trim()
        if (c.isBlank()) return
        scanQueue.addLast(c)
        // The code now being processed has already left the queue, so the count is of waiting
        // codes: a second scan during a lookup shows "În coadă: 2" only if one code was already
        // waiting.
        if (scanQueue.size > 1) toast("În coadă: ${scanQueue.size}")
        drainScans()
    }

    /** Procesează coada de scanări, câte una pe rând. */
    internal fun drainScans() {
        if (draining) return
        val code = scanQueue.removeFirstOrNull() ?: run {
            // An empty queue ends the chain and hides the progress bar.
            binding.progress.visibility = View.GONE; return
        }
        draining = true
        binding.progress.visibility = View.VISIBLE
        thread {
            // The network call runs off the UI thread; runCatching carries any exception into
            // onFailure.
            val r = runCatching { Api.scan(this, code) }
            runOnUiThread {
                // If the activity is gone, processing stops and the remaining queued codes are
                // left unprocessed.
                if (isFinishing || isDestroyed) { draining = false; return@runOnUiThread }
                r.fold(
                    onSuccess = { res ->
                        when {
                            // Anything whose "kind" is not "product" is rejected and the queue
                            // moves on.
                            res.optString("kind") != "product" -> {
                                Feedback.error(this); toast("Scanează un PRODUS"); draining = false; drainScans()
                            }
                            // bax_qty is checked before continuous mode, so a box barcode with
                            // bax_qty 40 receives 40 even when ×1 mode is on.
                            res.optInt("bax_qty") > 0 -> {
                                // bax: primește direct cantitatea baxului, apoi continuă coada
                                receiveIn(res.optString("sku"), res.optString("title"), res.optInt("bax_qty"), onDone = { draining = false; drainScans() })
                            }
                            // draining stays true until the receive's onDone, so the next scan
                            // starts only after this +1 has been sent.
                            continuous -> {
                                // Mod ×1 continuu: fiecare scan = +1 direct, fără dialog.
                                receiveIn(res.optString("sku"), res.optString("title"), 1, onDone = { draining = false; drainScans() })
                            }
                            else -> {
                                // drain eliberat cât timp dialogul de cantitate e deschis
                                draining = false
                                // The queue continues while the dialog is open; if a later scan
                                // also reaches qtyDialog, this dialog is dismissed without
                                // receiving.
                                qtyDialog(res.optString("sku"), res.optString("title"))
                                drainScans()
                            }
                        }
                    },
                    onFailure = { e ->
                        Feedback.error(this)
                        toast(e.message ?: "Produs negăsit"); draining = false; drainScans()
                    }
                )
            }
        }
    }

    /** Dialog de cantitate pentru un produs scanat. */
    private fun qtyDialog(sku: String, title: String) {
        // Keeps at most one quantity dialog; the previous one closes without calling receiveIn.
        openDialog?.dismiss()
        val et = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true
            gravity = Gravity.CENTER
            textSize = 26f
            setText("1")
            setSelectAllOnFocus(true)
        }
        // Butoane ×N: tap setează bază × N; editarea manuală resetează baza.
        var qtyBase = -1
        // Set only while a multiplier button writes the field, so that write does not reset the
        // base.
        var qtySettingFromBtn = false
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!qtySettingFromBtn) qtyBase = -1
            }
        })
        val mults = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, 0)
        }
        for (m in listOf(2, 3, 6, 12, 24)) {
            mults.addView(TextView(this).apply {
                text = "×$m"
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(Pal.c(R.color.accentText))
                setPadding(dp(6), dp(14), dp(6), dp(14))
                minHeight = dp(48)
                background = GradientDrawable().apply {
                    setColor(Pal.c(R.color.primarySoft)); cornerRadius = dp(10).toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
                    marginStart = dp(4); marginEnd = dp(4)
                }
                setOnClickListener {
                    // The base is taken once: with 5 in the field, ×6 writes 30 and a following ×2
                    // writes 10, not 60; a hand edit resets the base, and an empty, non-numeric or
                    // zero field gives base 1.
                    if (qtyBase < 0) qtyBase = maxOf(1, et.text.toString().trim().toIntOrNull() ?: 1)
                    qtySettingFromBtn = true
                    et.setText((qtyBase * m).toString())
                    // Moves the cursor to the end so further typing appends to the new value.
                    et.setSelection(et.text.length)
                    qtySettingFromBtn = false
                }
            })
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(30), dp(12), dp(30), 0)
            addView(et)
            addView(mults)
        }
        val dlg = AlertDialog.Builder(this)
            .setTitle(sku)
            .setMessage((if (title.isBlank() || title == "null") "" else "$title\n") + "Câte bucăți au SOSIT?  (×N = bax)")
            .setView(content)
            .setPositiveButton("Primește") { _, _ ->
                val q = et.text.toString().trim().toIntOrNull() ?: 1
                if (q < 1) { toast("Cantitate invalidă"); return@setPositiveButton }
                // No onDone here: the scan queue was already released when this dialog opened.
                receiveIn(sku, title, q)
            }
            .setNegativeButton("Renunță", null).create()
        openDialog = dlg
        // Only clears the field when it still points to this dialog, so a newer dialog stays
        // tracked.
        dlg.setOnDismissListener {
            // nu anula referința dacă între timp s-a deschis alt dialog
            if (openDialog === dlg) openDialog = null
        }
        dlg.show()
    }

    /** Trimite produsul în staging și actualizează lista locală. */
    private fun receiveIn(sku: String, title: String, qty: Int, onDone: (() -> Unit)? = null) {
        // When a receive is already in flight, this one waits and is sent after it; onDone runs
        // then, so the scan queue waits too.
        if (busy) { deTrimis.addLast { receiveIn(sku, title, qty, onDone) }; return }
        // Set before the thread starts, so a receive requested meanwhile is queued in deTrimis.
        busy = true
        binding.progress.visibility = View.VISIBLE
        // The ref is read here, on the UI thread, as it stands when the receive starts.
        val ref = refInput.text.toString().trim()
        thread {
            val resR = runCatching { Api.stagingIn(this, sku, qty, ref) }
            runOnUiThread {
                // When the activity is gone, busy is reset and onDone still runs, but waiting
                // receives in deTrimis are not started.
                if (isFinishing || isDestroyed) { busy = false; onDone?.invoke(); return@runOnUiThread }
                busy = false; binding.progress.visibility = View.GONE
                resR.fold(
                    onSuccess = { r ->
                        Feedback.ok(this)
                        // A re-scanned SKU moves to the top with its quantities added up.
                        val inainte = received.firstOrNull { it.first == sku }?.third ?: 0
                        received.removeAll { it.first == sku }   // re-scan same SKU
                        received.add(0, Triple(sku, title, inainte + qty))
                        toast("✓ $qty × $sku primit (în așteptare: ${r.optInt("pending")})")
                        refreshRecon()
                        redraw()
                    },
                    onFailure = { e ->
                        Feedback.error(this)
                        toast(e.message ?: "Eroare")
                    }
                )
                // onDone runs after both success and failure, so a failed receive never stalls the
                // scan queue. A receive that waited for this one starts next.
                onDone?.invoke()
                // busy is already false, so the next waiting receive starts its request right
                // away.
                deTrimis.removeFirstOrNull()?.invoke()
            }
        }
    }

    /** Dialog BAX nou: barcode-ul cutiei = N bucăți dintr-un SKU. */
    private fun baxDialog() {
        // Local field factory; numeric fields use the number keyboard.
        fun f(hint: String, numeric: Boolean = false) = EditText(this).apply {
            this.hint = hint
            isSingleLine = true
            if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
        }
        val fBc = f("Barcode-ul CUTIEI (scanează-l aici)")
        val fSku = f("SKU produs")
        val fQty = f("Câte bucăți conține (ex: 40)", true)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(fBc)
            addView(fSku)
            addView(fQty)
        }
        // Focuses the box barcode field so a scanned or typed code lands there first.
        fBc.requestFocus()
        AlertDialog.Builder(this).setTitle("BAX nou (cutie = N bucăți)")
            .setView(content)
            .setPositiveButton("Salvează") { _, _ ->
                val bc = fBc.text.toString().trim()
                val sku = fSku.text.toString().trim()
                // Non-numeric or empty quantity becomes 0 and fails the check below.
                val q = fQty.text.toString().trim().toIntOrNull() ?: 0
                if (bc.isNotBlank() && sku.isNotBlank() && q > 0) {
                    thread {
                        // Api.baxSet runs on its own thread and is not tied to busy or the scan
                        // queue.
                        val r = runCatching { Api.baxSet(this, bc, sku, q) }
                        runOnUiThread {
                            if (isFinishing || isDestroyed) return@runOnUiThread
                            r.fold(
                                onSuccess = { Feedback.ok(this); toast("BAX salvat: $bc = $q × $sku") },
                                onFailure = { e -> Feedback.error(this); toast(e.message ?: "Eroare") }
                            )
                        }
                    }
                    // Skips the validation toast below, which is reached only when a field is
                    // missing.
                    return@setPositiveButton
                }
                toast("Barcode + SKU + cantitate obligatorii")
            }
            .setNegativeButton("Renunță", null).show()
    }

    /**
     * Rebuilds the whole box from state: hint text, mode toggle, refInput, reconciliation banner
     * when recon is set, tool row, camera/type row, then the received list.
     */
    private fun redraw() {
        binding.box.removeAllViews()
        (refInput.parent as? ViewGroup)?.removeView(refInput)

        binding.box.addView(TextView(this).apply {
            text = "Scanează produsele cum sosesc. Le pui pe raft din Punere la raft."
            setTextColor(Pal.c(R.color.textSub))
            textSize = 13f
            setPadding(dp(10), dp(10), dp(10), dp(6))
        })
        // Comutator mod continuu ×1
        binding.box.addView(TextView(this).apply {
            text = if (continuous) "MOD CONTINUU ×1: PORNIT — fiecare scan intră direct" else "Mod continuu ×1: oprit (scanul deschide dialogul de cantitate)"
            textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(if (continuous) 0xFFFFFFFF.toInt() else Pal.c(R.color.accentText))
            minHeight = dp(48)
            background = GradientDrawable().apply {
                setColor(if (continuous) 0xFF00695C.toInt() else Pal.c(R.color.primarySoft)); cornerRadius = dp(12).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), 0, dp(10), dp(6)) }
            // The flag lives in the activity, so it stays set across scans until tapped again.
            setOnClickListener { continuous = !continuous; redraw() }
        })
        refInput.layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(dp(10), 0, dp(10), dp(6))
        }
        binding.box.addView(refInput)

        // Banner reconciliere container
        recon?.let { r ->
            val missing = r.optInt("missing_qty")
            binding.box.addView(TextView(this).apply {
                text = "CONTAINER ${r.optString("ref")}: primit ${r.optInt("received_qty")}/${r.optInt("expected_qty")} buc" +
                    if (missing > 0) " — lipsă $missing" else " — COMPLET"
                setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER; minHeight = dp(48)
                background = GradientDrawable().apply {
                    setColor(if (missing > 0) 0xFFB54708.toInt() else 0xFF2E7D32.toInt()); cornerRadius = dp(12).toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(10), 0, dp(10), dp(6)) }
                setOnClickListener { showRecon() }
            })
        }

        // Rând de unelte
        fun toolBtn(t: String, onTap: () -> Unit) = smallButton(t, onTap)
        binding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(10), 0, dp(10), dp(6))
            // Verbose refresh: reports a blank ref or a container without a list.
            addView(toolBtn("Verifică lista") { refreshRecon(verbose = true) })
            addView(toolBtn("Reconciliere") { showRecon() })
            addView(toolBtn("Import listă") { importDialog() })
            addView(toolBtn("BAX nou") { baxDialog() })
        })
        // Cameră + tastare SKU
        binding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(10), dp(4), dp(10), dp(10))
            addView(TextView(this@PrimireActivity).apply {
                text = "Scanează cu camera"
                textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                minHeight = dp(52)
                background = GradientDrawable().apply { setColor(0xFF2F54EB.toInt()); cornerRadius = dp(12).toFloat() }
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                // The result returns through cameraScan.
                setOnClickListener { cameraScan.launch(Intent(this@PrimireActivity, CameraScanActivity::class.java)) }
            })
            addView(TextView(this@PrimireActivity).apply {
                text = "Tastează SKU"
                textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(Pal.c(R.color.accentText))
                minHeight = dp(52)
                background = GradientDrawable().apply { setColor(Pal.c(R.color.primarySoft)); cornerRadius = dp(12).toFloat() }
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) }
                setOnClickListener { typeSku() }
            })
        })

        // Sesiune curentă — lista locală a ce s-a primit.
        if (received.isEmpty()) {
            binding.box.addView(TextView(this).apply {
                text = "Nimic primit în sesiunea asta încă."
                setTextColor(Pal.c(R.color.faintDecor)); textSize = 14f; gravity = Gravity.CENTER
                setPadding(dp(10), dp(24), dp(10), dp(24))
            })
            return
        }
        binding.box.addView(TextView(this).apply {
            text = "PRIMITE ACUM"
            setTextColor(Pal.c(R.color.textSub)); textSize = 11f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.08f
            setPadding(dp(12), dp(8), dp(12), dp(4))
        })
        // Rows follow received order, where the most recently received SKU is first.
        received.forEach { (sku, title, qty) ->
            binding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                addView(TextView(this@PrimireActivity).apply {
                    text = "$qty"
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 18f
                    setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                    minWidth = dp(48)
                    background = GradientDrawable().apply { setColor(0xFF00695C.toInt()); cornerRadius = dp(10).toFloat() }
                    setPadding(dp(6), dp(5), dp(6), dp(5))
                })
                addView(LinearLayout(this@PrimireActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(10), 0, 0, 0)
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(TextView(this@PrimireActivity).apply {
                        // Falls back to the SKU when the title is blank.
                        text = title.ifBlank { sku }
                        setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                        setTypeface(typeface, Typeface.BOLD); maxLines = 2
                    })
                    addView(TextView(this@PrimireActivity).apply {
                        text = sku.uppercase()
                        setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
                    })
                })
            })
            // One-pixel divider, since the height 1 is in pixels.
            binding.box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 1)
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    /** Buton mic pentru rândul de unelte. */
    private fun smallButton(label: String, onClick: () -> Unit) = TextView(this).apply {
        // Width 0 with weight 1 makes the buttons share the row equally.
        text = label; textSize = 13f; setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setTextColor(Pal.c(R.color.accentText)); minHeight = dp(48)
        background = GradientDrawable().apply {
            setColor(Pal.c(R.color.primarySoft)); cornerRadius = dp(10).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply {
            marginStart = dp(3); marginEnd = dp(3)
        }
        setOnClickListener { onClick() }
    }

    /**
     * Citește lista de așteptare a containerului și redesenează;
     * cu thenShow (sau dacă reconcilierea e deja vizibilă) o afișează.
     */
    private fun refreshRecon(verbose: Boolean = false, thenShow: Boolean = false) {
        // Needs a ref; with a blank one no request is made, and only a verbose call shows a toast.
        val ref = refInput.text.toString().trim()
        if (ref.isBlank()) { if (verbose) toast("Scrie întâi ref-ul containerului"); return }
        thread {
            val r = runCatching { Api.containerExpected(this, ref) }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                r.fold(
                    onSuccess = { recon = it
                        if (thenShow || viewingRecon) showRecon() else redraw()   // refresh dacă e deja văzută
                    },
                    onFailure = {
                        recon = null
                        if (verbose) toast("Containerul $ref n-are listă de așteptare")
                        redraw()
                    }
                )
            }
        }
    }

    private fun showRecon() {
        // Without data it fetches with thenShow, which calls back here on success; on failure it
        // only redraws, so it does not loop.
        val r = recon
        if (r == null) { refreshRecon(verbose = true, thenShow = true); return }
        // While set, refreshRecon calls after receives re-render this view instead of the scan
        // screen; refInput is not shown here.
        viewingRecon = true
        binding.box.removeAllViews()
        binding.box.addView(TextView(this).apply {
            text = "‹ Înapoi la primire"; setTextColor(Pal.c(R.color.accentText))
            textSize = 14f; setTypeface(typeface, Typeface.BOLD)
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // Leaving the view clears the flag so later refreshes go back to redraw.
            setOnClickListener { viewingRecon = false; redraw() }
        })
        binding.box.addView(TextView(this).apply {
            text = "RECONCILIERE ${r.optString("ref")} — primit ${r.optInt("received_qty")}/${r.optInt("expected_qty")} (lipsă ${r.optInt("missing_qty")})"
            setTextColor(Pal.c(R.color.textSub)); textSize = 11f
            setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.05f
            setPadding(dp(12), dp(4), dp(12), dp(6))
        })
        // A response without "lines" still shows the totals, plus a hint to reload.
        val lines = r.optJSONArray("lines")
        if (lines == null) {
            binding.box.addView(TextView(this).apply {
                text = "Lista nu s-a putut încărca — atinge Verifică lista."
                setTextColor(Pal.c(R.color.softDangerText)); textSize = 14f; setPadding(dp(14), dp(12), dp(14), dp(12))
            })
            return
        }
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i); val state = l.optString("state")
            binding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(9), dp(12), dp(9))
                addView(TextView(this@PrimireActivity).apply {
                    text = "${l.optInt("received")}/${l.optInt("expected")}"
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER; minWidth = dp(72)
                    background = GradientDrawable().apply {
                        // "lipsa", "surplus" and every other state each get their own badge
                        // background.
                        setColor(when (state) { "lipsa" -> 0xFFD32F2F.toInt(); "surplus" -> 0xFFB54708.toInt(); else -> 0xFF2E7D32.toInt() })
                        cornerRadius = dp(10).toFloat()
                    }
                    setPadding(dp(6), dp(5), dp(6), dp(5))
                })
                addView(LinearLayout(this@PrimireActivity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(TextView(this@PrimireActivity).apply {
                        // Titles that are blank or the text "null" fall back to the SKU.
                        text = l.optString("title").takeIf { e -> e.isNotBlank() && e != "null" } ?: l.optString("sku")
                        setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                        setTypeface(typeface, Typeface.BOLD); maxLines = 2
                    })
                    addView(TextView(this@PrimireActivity).apply {
                        // Lines flagged unexpected get an extra marker and a different text color.
                        text = l.optString("sku").uppercase() + if (l.optBoolean("unexpected")) "  ·  NU ERA PE LIST\u0102" else ""
                        setTextColor(Pal.c(if (l.optBoolean("unexpected")) R.color.softAmberText else R.color.textFaint)); textSize = 12f
                    })
                })
            })
            binding.box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 1); setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    /** Import list\u0103 din foaie: lipe\u0219te SKU + cantitate pe r\u00e2nduri. */
    private fun importDialog() {
        val ref = refInput.text.toString().trim()
        // The ref is read once here; the whole import is sent under this value.
        if (ref.isBlank()) { toast("Scrie \u00eent\u00e2i ref-ul containerului"); return }
        val et = EditText(this).apply {
            hint = "HA-0001 100\nHA-0002 50\n\u2026"
            minLines = 6; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // Closes an open quantity dialog before showing this one.
        openDialog?.dismiss()
        val dlg = AlertDialog.Builder(this)
            .setTitle("Import list\u0103 pt $ref")
            .setMessage("Lipe\u0219te liniile (SKU cantitate pe r\u00e2nd) \u2014 citite din foaia containerului.")
            .setView(LinearLayout(this).apply { setPadding(dp(22), dp(8), dp(22), 0); addView(et) })
            .setPositiveButton("Import\u0103") { _, _ ->
                val text = et.text.toString()
                if (text.isBlank()) { toast("Nimic de importat"); return@setPositiveButton }
                thread {
                    var imported = 0; var errs = 0; var last = ""
                    // Tabs and semicolons become spaces, then the line splits at its first space:
                    // "HA-0001;100" gives code HA-0001 and qty 100, "HA-0002" alone gives qty 1,
                    // and "HA-0003 abc" also gives qty 1.
                    for (raw in text.lines()) {
                        val line = raw.trim().replace("\t", " ").replace(";", " ")
                        if (line.isBlank()) continue
                        val parts = line.split(" ", limit = 2)
                        val code = parts[0].trim()
                        val qty = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1
                        if (code.isBlank()) continue
                        // Lines are sent one after another on this single thread; failures are
                        // counted, not retried, and imported items are not added to the local
                        // received list.
                        val r = runCatching { Api.stagingIn(this, code, qty, ref) }
                        if (r.isSuccess) { imported++; last = code } else errs++
                    }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        // Errors and the last imported code appear only when errs > 0, e.g.
                        // "Import: 10 înscrise · 2 erori · ultimul: HA-0009"; with no errors only
                        // the count is shown.
                        toast("Import: $imported \u00eenscrise" + if (errs > 0) " \u00b7 $errs erori" +
                            if (last.isNotBlank()) " \u00b7 ultimul: $last" else "" else "")
                        // Re-reads the reconciliation so the banner reflects the imported
                        // quantities.
                        refreshRecon()
                        redraw()
                    }
                }
            }
            .setNegativeButton("Renun\u021b\u0103", null).create()
        openDialog = dlg
        dlg.setOnDismissListener { if (openDialog === dlg) openDialog = null }
        dlg.show()
    }

    /** Tastare manuală SKU / cod de bare — trece prin aceeași coadă de scanări. */
    private fun typeSku() {
        val et = EditText(this).apply {
            hint = "SKU sau cod de bare"; isSingleLine = true
            // Capital-letter input suits SKUs; the code then follows the same path as a scan.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        AlertDialog.Builder(this).setTitle("Produs primit")
            .setView(LinearLayout(this).apply { setPadding(dp(22), dp(8), dp(22), 0); addView(et) })
            .setPositiveButton("Caută") { _, _ -> val c = et.text.toString().trim(); if (c.isNotBlank()) onScan(c) }
            .setNegativeButton("Renunță", null).show()
    }
}
