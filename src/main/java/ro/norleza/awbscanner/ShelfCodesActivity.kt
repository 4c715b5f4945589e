/*
 * Lets the user link scanned shelf barcodes to location names and manage the list of links. A code
 * from the hardware scanner or from the camera screen goes into assign, which asks
 * Api.shelfResolve for the current name and then opens nameDialog to save it through
 * Api.shelfDefine. After a save or delete succeeds, load fetches the list again on a background
 * thread and rebuilds the box container on the UI thread. All network calls run in plain threads,
 * and their results come back through runOnUiThread before any view is touched.
 */
package ro.norleza.awbscanner

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Asociere cod scanat ↔ nume locație (rafturi). Scanezi un cod -> îi pui numele, ex.:
 *   "C2" -> "A1-1-1"
 */
class ShelfCodesActivity : BazaActivity() {

    private lateinit var b: ActivityActionsBinding
    /**
     * Holds the receiver only between onResume and onPause, so hardware scans are handled only
     * while the screen is in the foreground.
     */
    private var scanReceiver: android.content.BroadcastReceiver? = null
    /**
     * Only a RESULT_OK result that carries a "code" extra reaches assign; a cancelled camera scan
     * does nothing.
     */
    private val camera = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) it.data?.getStringExtra("code")?.let { c -> assign(c) }
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Coduri rafturi"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa(this) }
        load()
    }

    /**
     * Registration here is undone in onPause; without that pairing the receiver would keep firing
     * after the activity leaves the screen.
     */
    override fun onResume() { super.onResume(); scanReceiver = HardwareScan.register(this) { assign(it) } }
    override fun onPause() { super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null }

    /**
     * Converts dp to pixels and truncates the result, e.g. dp(10) at density 2.75 gives 27.5,
     * which becomes 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun load() {
        b.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { Api.shelfList(this) }
            runOnUiThread {
                b.progress.visibility = View.GONE
                // The whole list is rebuilt on each call, so load can run again after a save or
                // delete without leaving duplicate rows.
                b.box.removeAllViews()
                // Zonă scanare + buton cameră
                b.box.addView(header())
                r.onSuccess { res ->
                    val arr = res.optJSONArray("shelves")
                    // A missing "shelves" array is shown the same way as an empty one.
                    if (arr == null || arr.length() == 0) {
                        b.box.addView(hint("Niciun cod de raft încă.\nScanează un barcode și leagă-l de o locație."))
                    } else for (i in 0 until arr.length()) b.box.addView(row(arr.getJSONObject(i)))
                }.onFailure { b.box.addView(hint(it.message ?: "Eroare")) }
            }
        }
    }

    /**
     * The header is added again on every load, whether the request succeeded or failed, so the
     * camera fallback is always available.
     */
    private fun header(): View =
        android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(10))
            addView(android.widget.TextView(this@ShelfCodesActivity).apply {
                text = "SCANEAZĂ UN BARCODE DE RAFT"; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                setBackgroundColor(0xFF00695C.toInt()); setPadding(dp(14), dp(13), dp(14), dp(13))
                // scanarea fizică rulează global (vezi onResume); aici apăsarea = fallback pe cameră
                setOnClickListener { camera.launch(android.content.Intent(this@ShelfCodesActivity, CameraScanActivity::class.java)) }
            })
        }

    /**
     * Both scan sources end here; surrounding whitespace is removed first, and an empty code is
     * ignored.
     */
    private fun assign(code: String) {
        val c = code.trim(); if (c.isBlank()) return
        b.progress.visibility = View.VISIBLE
        thread {
            // A failed lookup becomes null, so the dialog still opens and treats the code as new
            // instead of showing an error.
            val r = runCatching { Api.shelfResolve(this, c) }.getOrNull()
            runOnUiThread {
                b.progress.visibility = View.GONE
                // A blank name or the literal text "null" counts as no existing link, which picks
                // the "Cod nou" title and an empty field.
                val cur = r?.optString("name")?.takeIf { it.isNotBlank() && it != "null" }
                nameDialog(c, cur)
            }
        }
    }

    /**
     * The same dialog serves both a new code and a relink: current fills the field and chooses the
     * title.
     */
    private fun nameDialog(code: String, current: String?) {
        val et = EditText(this).apply {
            hint = "locație-raft-poziție (ex. A1-1-1)"; setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            if (current != null) setText(current)
        }
        AlertDialog.Builder(this)
            .setTitle(if (current != null) "Reasociază $code" else "Cod nou $code")
            .setView(android.widget.LinearLayout(this).apply { setPadding(dp(22), dp(10), dp(22), 0); addView(et) })
            .setPositiveButton("Salvează") { _, _ ->
                val nm = et.text.toString().trim()
                // Returning here skips the save, but the dialog closes anyway, so the user has to
                // scan again to retry.
                if (nm.isBlank()) { toast("Locația e obligatorie"); return@setPositiveButton }
                thread {
                    val r = runCatching { Api.shelfDefine(this, code, nm) }
                    runOnUiThread {
                        // Reloading only on success keeps the list in step with the server; a
                        // failure leaves the old list and shows the error text.
                        r.onSuccess { Feedback.ok(this); toast("✓ $code → $nm"); load() }
                        r.onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
                    }
                }
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

    /**
     * Builds one row from a shelves entry: a name badge, the code with an optional item count, and
     * a delete mark, followed by a divider.
     */
    private fun row(o: JSONObject): View {
        val code = o.optString("code"); val name = o.optString("name"); val items = o.optInt("items")
        val line = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Tapping the row relinks the code, starting from the name it already has.
            setPadding(dp(2), dp(11), dp(2), dp(11)); setOnClickListener { nameDialog(code, name) }
        }
        line.addView(android.widget.TextView(this).apply {
            text = name; setTextColor(0xFFFFFFFF.toInt()); textSize = 15f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setBackgroundResource(R.drawable.qty_bg)
            backgroundTintList = android.content.res.ColorStateList.valueOf(0xFF00695C.toInt())
            setPadding(dp(10), dp(5), dp(10), dp(5)); minWidth = dp(90); gravity = Gravity.CENTER
        })
        line.addView(android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0)
            // Zero width with weight 1 lets this column take the space between the badge and the
            // ✕, and the middle ellipsis trims long codes.
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            addView(android.widget.TextView(this@ShelfCodesActivity).apply {
                text = code; setTextColor(Pal.c(R.color.ink1)); textSize = 13f
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
            })
            // The count line appears only when items is positive; a missing "items" field reads as
            // 0 and hides it.
            if (items > 0) addView(android.widget.TextView(this@ShelfCodesActivity).apply {
                text = "$items produse pe raft"; setTextColor(Pal.c(R.color.faintDecor)); textSize = 11f
            })
        })
        line.addView(android.widget.TextView(this).apply {
            text = "✕"; setTextColor(Pal.c(R.color.chevron)); textSize = 18f
            setPadding(dp(14), dp(6), dp(6), dp(6))
            // The ✕ has its own click listener, so a tap on it opens the delete confirmation
            // instead of the row's rename dialog.
            setOnClickListener { confirmDelete(code, name) }
        })
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(line)
            addView(android.view.View(this@ShelfCodesActivity).apply {
                // -1 is MATCH_PARENT, which gives a full-width divider one pixel high.
                layoutParams = android.widget.LinearLayout.LayoutParams(-1, 1)
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    /**
     * Asks for confirmation before Api.shelfCodeDelete; the message says that locations already
     * set on products stay unchanged.
     */
    private fun confirmDelete(code: String, name: String) {
        AlertDialog.Builder(this)
            .setMessage("Dezasociezi codul de la $name?\n(Locațiile deja puse pe produse rămân.)")
            .setPositiveButton("Șterge") { _, _ ->
                thread {
                    val r = runCatching { Api.shelfCodeDelete(this, code) }
                    // A successful delete reloads the list; a failure shows only a toast.
                    runOnUiThread { r.onSuccess { load() }.onFailure { toast(it.message ?: "Eroare") } }
                }
            }
            .setNegativeButton("Nu", null)
            .show()
    }

    /**
     * Centered, padded text that takes the place of rows for the empty-list message and for
     * errors.
     */
    private fun hint(m: String) = android.widget.TextView(this).apply {
        text = m; setTextColor(Pal.c(R.color.faintDecor)); textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, dp(28), 0, dp(28))
    }

    private fun toast(m: String) { android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show() }
}
