/*
 * Shows one product named by the sku extra. On every resume it fetches the product details and the
 * stock on a background thread, then rebuilds the box column with image, SKU, title, barcode,
 * stock total and one tappable row per shelf. A generation counter lets only the newest load reach
 * the screen. A stock failure still shows the product with a warning, while a product failure
 * shows only the error. Touches go to a SwipeDetector before normal dispatch, and its right swipe
 * runs ProductSwipeFinish.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Fișa unui produs (extra `sku`): poză, titlu, stoc și rafturile pe care stă; swipe dreapta = înapoi. */
class ProductActivity : BazaActivity() {

    private lateinit var b: ActivityActionsBinding
    private lateinit var swipe: SwipeDetector
    private var sku = ""
    /**
     * Bumped by each load; replies that carry an older number are dropped.
     */
    private var gen = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Trimmed; a blank value makes load show a message instead of calling the server.
        sku = intent.getStringExtra("sku").orEmpty().trim()
        b.title.text = sku.ifBlank { "Produs" }
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        b.btnRefresh.visibility = View.VISIBLE
        b.btnRefresh.setOnClickListener { load() }
        swipe = SwipeDetector(this, onRight = ProductSwipeFinish(this))
    }

    override fun onResume() { super.onResume(); load() }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch reaches the detector first and is still dispatched normally, so child views
        // keep their taps and scrolling.
        swipe.feed(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Converts dp to pixels, truncated; e.g. 44 at density 2.75 gives 121.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun load() {
        if (sku.isBlank()) { b.box.removeAllViews(); b.box.addView(text("SKU lipsă", R.color.softDangerText, 15f)); return }
        val g = ++gen
        b.progress.visibility = View.VISIBLE
        thread {
            // Both calls run in turn on the same thread, and their results are kept apart so a
            // stock failure does not hide the product.
            val p = runCatching { Api.product(this, sku) }
            val st = runCatching { Api.productStock(this, sku) }
            runOnUiThread {
                // A stale reply returns without hiding the spinner; the newer load hides it when
                // its own reply arrives.
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                b.progress.visibility = View.GONE
                b.box.removeAllViews()
                // A failed stock call reaches arata as null.
                p.onSuccess { arata(it, st.getOrNull()) }.onFailure {
                    Feedback.error(this)
                    b.box.addView(text(it.message ?: "Eroare", R.color.softDangerText, 15f))
                }
            }
        }
    }

    private fun arata(p: JSONObject, st: JSONObject?) {
        // Recents.pushProduct gets the sku and title each time the product is shown.
        Recents.pushProduct(this, sku, p.optString("title"))
        // The image view is added only when Api.imgUrl returns a URL.
        Api.imgUrl(this, p.optString("image"))?.let { url ->
            b.box.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220))
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Pal.c(R.color.card1))
                Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(this).crossfade(false).build())
            })
        }
        // The server's sku is preferred, with the requested one as fallback when it is blank.
        b.box.addView(text(p.optString("sku").ifBlank { sku }, R.color.ink1, 20f).apply { setTypeface(typeface, Typeface.BOLD) })
        p.txt("title")?.let { b.box.addView(text(it, R.color.sub4, 14f)) }
        p.txt("barcode")?.let { b.box.addView(text("Cod: $it", R.color.textSub, 13f)) }
        // Without stock data the stock line and the shelf rows are skipped.
        if (st == null) { b.box.addView(text("Stocul nu s-a putut încărca", R.color.softDangerText, 13f)); return }
        b.box.addView(text("Stoc: ${st.optInt("stock")} buc", R.color.ink1, 16f).apply { setPadding(0, dp(14), 0, dp(6)) })
        val sh = st.optJSONArray("shelves")
        if (sh == null || sh.length() == 0) b.box.addView(text("Nu e pe niciun raft.", R.color.textFaint, 13f))
        else for (i in 0 until sh.length()) {
            // Entries that are not objects are skipped.
            val r = sh.optJSONObject(i) ?: continue
            // A shelf shows its name, or its code when the name is blank. A tap opens
            // ShelfViewActivity with the code and name.
            b.box.addView(text("${r.optString("name").ifBlank { r.optString("code") }}    ${r.optInt("qty")} buc", R.color.ink1, 15f).apply {
                minHeight = dp(44); gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    startActivity(Intent(this@ProductActivity, ShelfViewActivity::class.java)
                        .putExtra("code", r.optString("code")).putExtra("name", r.optString("name")))
                }
            })
        }
    }

    private fun text(t: String, color: Int, size: Float) = TextView(this).apply {
        text = t; setTextColor(Pal.c(color)); textSize = size; setPadding(0, dp(3), 0, dp(3))
    }
}
