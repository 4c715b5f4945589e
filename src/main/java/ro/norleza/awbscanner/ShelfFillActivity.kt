/*
 * Runs a shelf-filling screen: the user picks a shelf (zone, rack, optional level) once, then
 * every scanned or picked product is sent to Api.locationsFill with that shelf. Input arrives from
 * three places, the hardware scanner, the camera scan screen and the SKU search screen, and all of
 * them go through add. add first checks whether the code is a shelf label, and only then treats it
 * as a product. Shelf state, the counter and the recent list are shared fields that are reset
 * together whenever a new shelf is set. The view is rebuilt by hand, by redraw or after each
 * successful add.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import coil.Coil
import coil.request.ImageRequest
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding
import java.util.Locale

/**
 * Umple un raft: alegi raftul o dată, apoi scanezi produsele unul după altul
 * și fiecare primește acea locație.
 */
class ShelfFillActivity : BazaActivity() {

    /**
     * Set in onCreate before anything else touches the layout.
     */
    private lateinit var binding: ActivityActionsBinding

    /**
     * The current shelf; a blank zone means no shelf has been chosen yet, and add, redraw and
     * header all branch on that.
     */
    private var zone = ""
    private var rack = ""
    private var level = ""
    /**
     * Products added to the current shelf; reset to zero on every shelf change.
     */
    private var added = 0
    /**
     * Allows only one request at a time; it is set on the UI thread and cleared there in the
     * result callback.
     */
    private var busy = false
    /**
     * Held only between onResume and onPause, so hardware scans are handled only while the screen
     * is in front.
     */
    private var scanReceiver: BroadcastReceiver? = null

    /**
     * The camera screen's "code" extra is fed into add like a hardware scan, so a shelf label
     * scanned by camera also switches the shelf.
     */
    private val cameraScan =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) it.data?.getStringExtra("code")?.let { code -> add(code) }
        }
    /**
     * A picked SKU goes to add with an empty code, which skips shelf-label parsing.
     */
    private val pickProduct =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) it.data?.getStringExtra("sku")?.let { sku -> add("", sku) }
        }
    /**
     * Products added to the current shelf, newest first and capped at 40, kept to rebuild the list
     * after each add.
     */
    private val recent = ArrayList<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Umple raftul"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        // Drawn first so the header and hint are already in place behind the mandatory shelf
        // dialog.
        redraw()
        askShelf(first = true)
    }

    override fun onResume() {
        super.onResume()
        // Registered anew on each resume because onPause drops the receiver.
        scanReceiver = HardwareScan.register(this) { add(it) }
    }

    override fun onPause() {
        super.onPause()
        HardwareScan.unregister(this, scanReceiver)
        scanReceiver = null
    }

    /**
     * Converts dp to pixels, truncating; with density 2.75, dp(22) gives 60.5, truncated to 60.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Joins the non-blank parts, so zone A, rack 12 and no level give "A-12", and level 3 gives
     * "A-12-3".
     */
    private fun label() = listOf(zone, rack, level).filter { it.isNotBlank() }.joinToString("-")

    /**
     * Prefilled with the current value so that reopening the dialog shows the current shelf for
     * editing.
     */
    private fun askField(hintText: String, value: String) = EditText(this).apply {
        hint = hintText
        setSingleLine()
        setText(value)
        inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    }

    /** Cere zona, raftul și nivelul; la prima deschidere, renunțarea fără raft închide ecranul. */
    private fun askShelf(first: Boolean = false) {
        val zoneF = askField("Zonă (ex. A)", zone)
        val rackF = askField("Raft (ex. 12)", rack)
        val levelF = askField("Nivel (opțional, ex. 3)", level)
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), 0)
            addView(zoneF); addView(rackF); addView(levelF)
        }
        // The positive button gets a null listener here and a real one below; on the first open
        // the dialog cannot be cancelled with back or an outside tap.
        val dialog = AlertDialog.Builder(this)
            .setTitle("La ce raft ești?")
            .setView(box)
            .setPositiveButton("Continuă", null)
            .setNegativeButton(if (first) "Renunță" else "Anulează", null)
            .setCancelable(!first)
            .show()
        // Listener pus direct pe buton: dialogul se închide doar dacă zona și raftul sunt completate.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val z = zoneF.text.toString().trim().uppercase(Locale.ROOT)
            val r = rackF.text.toString().trim().uppercase(Locale.ROOT)
            // Returning without dismiss keeps the dialog open so the user can complete the fields.
            if (z.isBlank() || r.isBlank()) { toast("Zona și raftul sunt obligatorii"); return@setOnClickListener }
            zone = z
            rack = r
            // The level is optional and may stay empty.
            level = levelF.text.toString().trim().uppercase(Locale.ROOT)
            // The count and the recent list restart whenever a shelf is confirmed, even if it is
            // the same shelf as before.
            added = 0
            recent.clear()
            dialog.dismiss()
            redraw()
        }
        // Cancelling keeps the current shelf; only the first open with no shelf yet closes the
        // screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            dialog.dismiss()
            if (first && zone.isBlank()) finish()
        }
    }

    private fun redraw() {
        binding.box.removeAllViews()
        // Going back to the hint view hides the list, but the recent entries stay in memory until
        // a shelf is chosen again.
        binding.box.addView(header())
        // The text depends on whether a shelf exists yet.
        binding.box.addView(hint(
            if (zone.isBlank()) "Alege întâi raftul,\nsau scanează eticheta lui."
            else "Scanează produsele.\nCele fără cod de bare — „Caută după SKU”.\n\nEticheta altui raft schimbă raftul curent."
        ))
    }

    /** Raftul curent, numărul de produse adăugate și butoanele de acțiune. */
    private fun header(): View {
        // Tapping the shelf banner reopens the dialog in its cancellable form.
        val shelf = TextView(this).apply {
            text = if (zone.isBlank()) "— alege raftul —" else label()
            setTextColor(Color.WHITE)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setBackgroundColor(0xFF00695C.toInt())
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setOnClickListener { askShelf() }
        }
        val count = TextView(this).apply {
            // Reads the counter, so the header has to be rebuilt after added changes.
            text = if (added == 0) "niciun produs adăugat încă" else "$added produse puse aici"
            setTextColor(Pal.c(R.color.sub2))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, dp(7), 0, dp(9))
        }
        val toolbar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, dp(10))
            // The result comes back through cameraScan.
            addView(button("Scanează", 0xFF1F6FEB.toInt()) {
                cameraScan.launch(Intent(this@ShelfFillActivity, CameraScanActivity::class.java))
            })
            addView(button("Caută după SKU", Pal.c(R.color.fillNeutral)) {
                // The "pick" extra asks SearchActivity for a result, which pickProduct reads as
                // "sku".
                pickProduct.launch(Intent(this@ShelfFillActivity, SearchActivity::class.java).putExtra("pick", true))
            })
        }
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(shelf)
            addView(count)
            addView(toolbar)
        }
    }

    /**
     * Weight 1 with zero width gives the toolbar buttons equal widths.
     */
    private fun button(text: String, color: Int, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.qty_bg)
        backgroundTintList = ColorStateList.valueOf(color)
        setPadding(dp(10), dp(11), dp(10), dp(11))
        layoutParams = android.widget.LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ).apply { marginEnd = dp(6) }
        setOnClickListener { onClick() }
    }

    /** Codul de raft îl trece singur pe raftul nou; orice altceva e produs pentru raftul curent. */
    private fun shelfFromCode(code: String): Boolean {
        // Only codes starting with "LOC-" count: "loc-a-12-3" becomes "LOC-A-12-3" and splits into
        // A, 12, 3; empty pieces are dropped, so "LOC-A--12" gives A and 12. Parts after the third
        // are ignored.
        val parts = code.trim().uppercase(Locale.ROOT).takeIf { it.startsWith("LOC-") }
            ?.removePrefix("LOC-")?.split("-")?.filter { it.isNotBlank() } ?: return false
        // "LOC-A" alone has one part and falls through to being treated as a product code.
        if (parts.size < 2) return false
        zone = parts[0]
        rack = parts[1]
        level = parts.getOrElse(2) { "" }
        // Same reset as confirming the shelf dialog.
        added = 0
        recent.clear()
        Feedback.ok(this)
        redraw()
        return true
    }

    private fun add(code: String, sku: String = "") {
        // A shelf label switches the shelf and is not sent as a product.
        if (code.isNotBlank() && shelfFromCode(code)) return
        // With no shelf chosen, the scan is dropped and the dialog is shown instead.
        if (zone.isBlank()) {
            askShelf()
            return
        }
        // Scans arriving while a request runs are discarded, not queued.
        if (busy) return
        busy = true
        binding.progress.visibility = View.VISIBLE
        // The request runs off the main thread; every view and field update goes back through
        // runOnUiThread.
        thread {
            val result = runCatching {
                Api.locationsFill(this, zone, rack, level, code, sku)
            }
            runOnUiThread {
                busy = false
                binding.progress.visibility = View.GONE
                result.onSuccess { product ->
                    Feedback.ok(this)
                    added += 1
                    // Înlocuim bannerul de status cu lista, ultimul adăugat deasupra.
                    binding.box.removeAllViews()
                    binding.box.addView(header())
                    binding.box.addView(row(product))
                    recent.forEach { binding.box.addView(row(it)) }
                    recent.add(0, product)
                    // At most 40 entries are kept; the oldest is dropped.
                    if (recent.size > 40) recent.removeAt(recent.size - 1)
                }.onFailure {
                    Feedback.error(this)
                    // Shows the exception's message, or "Eroare" when it has none.
                    AlertDialog.Builder(this)
                        .setTitle("Nu am putut adăuga")
                        .setMessage(it.message ?: "Eroare")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
        }
    }

    /** Un rând din listă: poză + SKU + titlu + în ce alte locații mai e. Verde = s-a pus. */
    private fun row(product: JSONObject): View {
        val sku = product.optString("sku")
        // JSONObject.optString returns the text "null" for a JSON null, so that text is treated as
        // no title.
        val title = product.optString("title").let { if (it.isBlank() || it == "null") "" else it }
        // Lists the product's other locations, skipping blank labels and the current shelf: for
        // locations A-12 and B-3 while on A-12, the row shows "stă și la B-3".
        val other = product.optJSONArray("locations")
            ?.let { locs ->
                (0 until locs.length()).mapNotNull { locs.getJSONObject(it).optString("label").takeIf { l -> l.isNotBlank() && l != label() } }
            } ?: emptyList()

        val line = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(2), dp(9), dp(2), dp(9))
            // The whole row opens the product screen for that SKU.
            setOnClickListener {
                startActivity(Intent(this@ShelfFillActivity, ProductActivity::class.java).putExtra("sku", sku))
            }
        }
        line.addView(ImageView(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(dp(42), dp(42))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Pal.c(R.color.card1))
            // The image is requested only when Api.imgUrl gives a URL; otherwise the gray box
            // stays empty.
            Api.imgUrl(this@ShelfFillActivity, product.optString("image"))?.let { url ->
                Coil.imageLoader(context).enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .target(this)
                        .size(160, 160)
                        .crossfade(false)
                        .build()
                )
            }
        })
        val text = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(11), 0, dp(6), 0)
            // Takes the space left between the photo and the check mark.
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            )
        }
        text.addView(TextView(this).apply {
            this.text = sku
            setTextColor(Pal.c(R.color.ink1))
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
        })
        if (title.isNotBlank()) {
            text.addView(TextView(this).apply {
                this.text = title
                setTextColor(Pal.c(R.color.sub4))
                textSize = 12f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        if (other.isNotEmpty()) {
            text.addView(TextView(this).apply {
                this.text = "stă și la " + other.joinToString(", ")
                setTextColor(Pal.c(R.color.faintDecor))
                textSize = 11f
            })
        }
        line.addView(text)
        line.addView(TextView(this).apply {
            this.text = "✓"
            setTextColor(Pal.c(R.color.greenText))
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8), 0, dp(4), 0)
        })
        // Wraps the row with a 1-pixel divider underneath.
        return android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(line)
            addView(View(this@ShelfFillActivity).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }

    /**
     * Centered placeholder text shown in place of the list.
     */
    private fun hint(msg: String) = TextView(this).apply {
        text = msg
        setTextColor(Pal.c(R.color.faintDecor))
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(0, dp(26), 0, dp(26))
    }

    /**
     * Short toast, used for validation in the shelf dialog.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
