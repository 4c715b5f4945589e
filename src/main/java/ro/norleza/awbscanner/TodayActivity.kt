/*
 * Fetches a snapshot of today's warehouse activity on a background thread and rebuilds
 * `binding.box` from it. The same JSON feeds one of two views: the summary (totals, today's
 * operators, task rows) or the pending-returns list. The `showingReturns` flag records which view
 * is current, so every reload redraws that same view. A fetch happens on each resume, on the
 * refresh button, and on the retry and back rows. Task rows either open another activity or switch
 * to the returns list in place, using the JSON already loaded.
 */
package ro.norleza.awbscanner

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Azi în depozit: cifrele zilei, operatorii de azi și ce e de făcut,
 * cu un tap spre fiecare sarcină.
 */
class TodayActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding
    /**
     * Chooses which view `load()` draws after a fetch. `render` clears it, `showReturns` sets it,
     * and the back row clears it before reloading.
     */
    private var showingReturns = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Azi în depozit"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        binding.btnRefresh.visibility = View.VISIBLE
        binding.btnRefresh.setOnClickListener { load() }
    }

    /**
     * `onResume` also runs after `onCreate`, so this covers the first load. It also refreshes the
     * counts after returning from the put-away, discrepancy or wave screens.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, 14 dp gives 38.5, which
     * becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        // The API call runs off the main thread. `runCatching` turns any exception into a failed
        // `Result`, which the UI step then shows instead of letting the thread die.
        thread {
            val r = runCatching { Api.warehouseToday(this) }
            runOnUiThread {
                // The activity may have closed while the request was running; touching its views
                // then is skipped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                binding.progress.visibility = View.GONE
                // On failure, the whole box is replaced by one tappable line that reloads. The
                // text falls back to "Eroare" when the exception carries no message.
                r.onFailure {
                    Feedback.error(this)
                    binding.box.removeAllViews()
                    binding.box.addView(TextView(this).apply {
                        text = (it.message ?: "Eroare") + " — atinge ca să reîncerci"
                        setTextColor(Pal.c(R.color.softDangerText)); textSize = 15f
                        setPadding(dp(14), dp(16), dp(14), dp(16))
                        setOnClickListener { load() }
                    })
                }
                // On success, the view the user was on is redrawn, so a refresh on the returns
                // list stays on the returns list.
                r.onSuccess { if (showingReturns) showReturns(it) else render(it) }
            }
        }
    }

    /**
     * Builds a large number over a small grey label.
     */
    private fun hero(n: String, label: String, color: Int): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // Width 0 with weight 1 makes the three or four heroes in a row share the width
            // equally; -2 is `WRAP_CONTENT`.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            addView(TextView(this@TodayActivity).apply {
                text = n; setTextColor(color); textSize = 30f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = Gravity.CENTER
            })
            addView(TextView(this@TodayActivity).apply {
                text = label; setTextColor(Pal.c(R.color.textSub)); textSize = 12f; gravity = Gravity.CENTER
            })
        }

    private fun section(t: String): TextView = TextView(this).apply {
        text = t; setTextColor(Pal.c(R.color.textSub)); textSize = 11f
        setTypeface(typeface, android.graphics.Typeface.BOLD); letterSpacing = 0.08f
        setPadding(dp(12), dp(14), dp(12), dp(4))
    }

    /** Un rînd de sarcină: butonul cu număr (total) în stînga, descrierea lîngă, tap oriunde = deschide. */
    private fun taskRow(count: String, label: String, alert: Boolean, onTap: (() -> Unit)?): LinearLayout =
        LinearLayout(this).apply {
            // The whole row is clickable, but the click listener and the trailing chevron are
            // added only when `onTap` is not null.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56); setPadding(dp(12), dp(8), dp(12), dp(8))
            if (onTap != null) setOnClickListener { onTap() }
            addView(TextView(this@TodayActivity).apply {
                text = count; setTextColor(Color.WHITE); textSize = 17f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                gravity = Gravity.CENTER; minWidth = dp(64)
                background = GradientDrawable().apply {
                    // An alert row gets a red count badge; any other row gets a blue one.
                    setColor(if (alert) 0xFFD32F2F.toInt() else 0xFF2F54EB.toInt())
                    cornerRadius = dp(10).toFloat()
                }
                setPadding(dp(8), dp(6), dp(8), dp(6))
            })
            addView(TextView(this@TodayActivity).apply {
                text = label; setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                setTypeface(typeface, if (alert) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                setPadding(dp(12), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            if (onTap != null) addView(TextView(this@TodayActivity).apply {
                text = "›"; setTextColor(Pal.c(R.color.chevron)); textSize = 20f
            })
        }

    /**
     * Draws the summary from the fetched object. Every number is read with `optInt`, so a missing
     * key shows as 0 or hides its row rather than throwing.
     */
    private fun render(t: JSONObject) {
        showingReturns = false
        binding.box.removeAllViews()
        binding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), dp(14), dp(8), dp(8))
            // Prefers `prepared_awb_today` and falls back to `prepared_today` when that key is
            // absent.
            addView(hero((if (t.has("prepared_awb_today")) t.optInt("prepared_awb_today") else t.optInt("prepared_today")).toString(), "AWB-uri azi", 0xFF2E7D32.toInt()))
            // The orders hero appears only if the key is present, so the row holds three or four
            // heroes.
            if (t.has("prepared_orders_today"))
                addView(hero(t.optInt("prepared_orders_today").toString(), "comenzi azi", 0xFF558B2F.toInt()))
            addView(hero(t.optInt("returned_today").toString(), "retururi azi", 0xFF00695C.toInt()))
            addView(hero(t.optInt("open_orders").toString(), "deschise", 0xFF2F54EB.toInt()))
        })
        val users = t.optJSONArray("users")
        if (users != null && users.length() > 0) {
            binding.box.addView(section("OPERATORI AZI"))
            // Shows at most the first 10 operators, in the order the array gives them.
            for (i in 0 until minOf(users.length(), 10)) {
                val u = users.getJSONObject(i)
                binding.box.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(12), dp(7), dp(12), dp(7))
                    addView(TextView(this@TodayActivity).apply {
                        // Shows only the part before "@"; a value without "@" is shown whole.
                        text = u.optString("user").substringBefore("@")
                        setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    })
                    addView(TextView(this@TodayActivity).apply {
                        // Takes characters 11 to 15 of a value at least 16 characters long. A
                        // value shaped "YYYY-MM-DDTHH:MM…" yields "HH:MM". Shorter or missing
                        // values give an empty string.
                        val last = u.optString("last_at").takeIf { it.length >= 16 }?.substring(11, 16) ?: ""
                        // When an `awb` key is present, the row shows AWB and order counts;
                        // otherwise it shows the single `picked` count.
                        text = (if (u.has("awb")) "${u.optInt("awb")} AWB · ${u.optInt("comenzi")} comenzi" else "${u.optInt("picked")} pregătite") +
                            " · ${u.optInt("returned")} retur · ultima $last"
                        setTextColor(Pal.c(R.color.textSub)); textSize = 12f
                    })
                })
            }
        }

        binding.box.addView(section("DE FĂCUT"))
        // A missing `staging` object becomes an empty one, so its `qty` and `aged_qty` read as 0
        // and the put-away row is skipped.
        val st = t.optJSONObject("staging") ?: JSONObject()
        val aged = st.optInt("aged_qty")
        // Any aged quantity turns this row into an alert and appends the warning to its label; for
        // example, `qty` 12 with `aged_qty` 3 gives a red badge showing 12.
        if (st.optInt("qty") > 0) binding.box.addView(taskRow(
            st.optInt("qty").toString(),
            "buc în așteptare de pus la raft" + if (aged > 0) " — $aged buc STAU DE PESTE 2 ZILE" else "",
            aged > 0) { startActivity(android.content.Intent(this, PutawayActivity::class.java)) })

        val pendingTotal = t.optInt("returns_pending_total")
        // Turns into an alert above 100 pending returns. Tapping it switches to the returns list
        // in place, using the same JSON without a new fetch.
        if (pendingTotal > 0) binding.box.addView(taskRow(pendingTotal.toString(),
            "retururi cu status de retur, NEprocesate în scaner (21 zile)", pendingTotal > 100) {
            showReturns(t) })

        val discrep = t.optInt("discrepancies")
        if (discrep > 0) binding.box.addView(taskRow(discrep.toString(),
            "produse cu stoc de verificat (raft vs master)", false) {
            startActivity(android.content.Intent(this, DiscrepancyActivity::class.java)) })

        val waves = t.optJSONArray("open_waves")
        // The badge counts the entries in `open_waves`.
        if (waves != null && waves.length() > 0) binding.box.addView(taskRow(waves.length().toString(),
            "trasee de picking deschise", false) {
            startActivity(android.content.Intent(this, WaveActivity::class.java)) })

        // Repeats the conditions of the four task rows above, so the all-clear message appears
        // only when none of them was added.
        if (st.optInt("qty") == 0 && pendingTotal == 0 && discrep == 0 && (waves == null || waves.length() == 0))
            binding.box.addView(TextView(this).apply {
                text = "Nimic restant — totul e la zi."; setTextColor(Pal.c(R.color.greenText)); textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD); gravity = Gravity.CENTER
                setPadding(dp(14), dp(20), dp(14), dp(20))
            })
    }

    /**
     * Lista retururilor de procesat, cu vîrsta în zile (roșu la 7+ zile),
     * comanda, magazinul, AWB-ul și statusul.
     */
    private fun showReturns(t: JSONObject) {
        // Set first, so a retry or refresh from anywhere in this view lands back on the returns
        // list.
        showingReturns = true
        binding.box.removeAllViews()
        val arr = t.optJSONArray("returns_pending")
        // A missing list offers a retry. showingReturns stays true, so the retry comes back to
        // this list. An empty one shows the way back with no rows.
        if (arr == null) {
            binding.box.addView(TextView(this).apply {
                text = "Lista nu s-a putut încărca — atinge ca să reîncerci."
                setTextColor(Pal.c(R.color.softDangerText)); textSize = 14f
                setPadding(dp(14), dp(16), dp(14), dp(16))
                setOnClickListener { load() }
            }); return
        }
        binding.box.addView(TextView(this).apply {
            text = "‹ Înapoi la Azi"; setTextColor(Pal.c(R.color.accentText)); textSize = 14f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            // Clears the flag before reloading, so the fetch draws the summary with fresh numbers.
            setOnClickListener { showingReturns = false; load() }
        })
        binding.box.addView(section("RETURURI DE PROCESAT (scanează AWB-ul pe ecranul principal)"))
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            // Shows a dash for a missing or blank value and for the literal string "null".
            fun f(k: String) = r.optString(k).takeIf { it.isNotBlank() && it != "null" } ?: "—"
            val days = r.optInt("days")
            binding.box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(9), dp(12), dp(9))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(TextView(context).apply {
                        // A blank or "null" store is shown as empty text rather than a dash.
                        text = "${f("order")} · ${r.optString("store").let { if (it.isBlank() || it == "null") "" else it }}"
                        setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                        setTypeface(typeface, android.graphics.Typeface.BOLD)
                    })
                    addView(TextView(context).apply {
                        text = "AWB ${f("awb")} · ${f("status")}"
                        setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
                    })
                })
                addView(TextView(context).apply {
                    text = "${days}z"; setTextColor(Color.WHITE); textSize = 13f
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    background = GradientDrawable().apply {
                        // Badges 7 days and older are red; younger ones are amber. For example, 6
                        // gives amber and 7 gives red. A missing `days` reads as 0.
                        setColor(if (days >= 7) 0xFFD32F2F.toInt() else 0xFFB54708.toInt())
                        cornerRadius = dp(8).toFloat()
                    }
                    setPadding(dp(9), dp(5), dp(9), dp(5))
                })
            })
            // Adds a divider after each return row: full width (-1 is `MATCH_PARENT`) and 1 pixel
            // high, not 1 dp.
            binding.box.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, 1)
                setBackgroundColor(Pal.c(R.color.line1))
            })
        }
    }
}
