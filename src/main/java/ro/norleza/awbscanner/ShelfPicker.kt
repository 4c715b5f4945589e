/*
 * Loads the shelf list from Api.shelfList on a background thread, turns each JSON shelf that
 * passes the filters into a Row, and opens an AlertDialog to pick one. The dialog has station
 * tabs, buttons for virtual shelves, section chips and a three-column grid of real shelves. build
 * keeps the chosen station and section in local variables that the nested render closure reads.
 * Each tab or chip click changes them and calls render again, which clears and refills all four
 * containers. Tapping a button or a tile dismisses the dialog and calls onPick with the shelf code
 * and a display label.
 */
package ro.norleza.awbscanner

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread

/** Picker vizual de raft, grupat pe STAȚIE. Folosește lista completă din API,
 *  nu rezultatul căutării. Stația curentă devine tab-ul implicit. Rafturile
 *  virtuale (rebuturi/carantină/fără raft) apar ca butoane separate. */
object ShelfPicker {

    /** Baza unei stații: "Bartolomeu - Final Picking" → "Bartolomeu". */
    private fun baza(st: String) = st.substringBefore(" - ").trim()

    /** Ordinea fixă a stațiilor (folderele): Bartolomeu →
     *  Uzina → Teliu → Parfumuri. Stațiile necunoscute merg la coadă, alfabetic. */
    private val ORDINE_STATII = listOf("Bartolomeu", "Uzina 2", "Teliu", "Parfumuri")
    /**
     * Gives the position in ORDINE_STATII, used as the first sort key: "Teliu" gives 2, and any
     * unlisted name gives 99, so unlisted names sort last and then by name.
     */
    private fun ordine(st: String): Int {
        val b = ORDINE_STATII.indexOf(st)
        return if (b < 0) 99 else b
    }

    /**
     * One shelf as shown in the picker; label is already the final display text, and has stays
     * null when no sku was given or the product is not on this shelf.
     */
    class Row(
        val code: String,
        val label: String,       // numele raftului, "REBUTURI" sau "Fără raft"
        val station: String,     // "Bartolomeu - Final Picking"
        val virtual: Boolean,
        val has: Int?,           // unități ale produsului curent pe raftul ?sku, altfel null
        val num: Int,            // primul număr din nume: R5b→5, R11a→11 (sortare numerică)
    )

    /** Încarcă rafturile în fundal și deschide picker-ul; tap pe raft → `onPick(code, eticheta)`. */
    fun show(
        a: Activity,
        title: String,
        sku: String? = null,
        excludeCode: String? = null,
        allowRebut: Boolean = false,
        onPick: (code: String, label: String) -> Unit,
    ) {
        /**
         * The network call runs off the UI thread; runCatching turns any exception into a failure,
         * which is reported back on the UI thread.
         */
        thread {
            val res = runCatching { Api.shelfList(a, true) }
            a.runOnUiThread {
                // The dialog needs a live window, so nothing is shown once the activity is
                // finishing or destroyed.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                res.onFailure { toast(a, it.message ?: "Eroare") }.onSuccess { data ->
                    val arr = data.optJSONArray("shelves")
                    if (arr == null || arr.length() == 0) { toast(a, "Niciun raft definit"); return@onSuccess }
                    // Trimmed, non-blank station names; an empty list becomes null, which turns
                    // the station filter off.
                    val mySts = data.optJSONArray("my_stations")?.let { ja ->
                        (0 until ja.length()).map { ja.optString(it).trim() }.filter { it.isNotBlank() }.ifEmpty { null }
                    }
                    val rows = mutableListOf<Row>()
                    for (i in 0 until arr.length()) {
                        val sh = arr.getJSONObject(i)
                        val code = sh.optString("code")
                        // The excluded code is skipped, and LOC-REBUT codes (any letter case) are
                        // skipped unless allowRebut is set.
                        if (excludeCode != null && code == excludeCode) continue
                        if (!allowRebut && code.uppercase().startsWith("LOC-REBUT")) continue
                        // A shelf with a blank station is counted under "Bartolomeu".
                        val station = sh.optString("station").ifBlank { "Bartolomeu" }
                        // doar stațiile mele, dacă serverul le trimite
                        if (mySts != null && station !in mySts && baza(station) !in mySts) continue
                        val name = sh.optString("name").ifBlank { code }
                        val virtual = sh.optBoolean("virtual")
                        var has: Int? = null
                        val prods = sh.optJSONArray("products")
                        if (!sku.isNullOrBlank() && prods != null) {
                            // The sku match ignores case; if several products match, the last
                            // one's qty wins.
                            for (k in 0 until prods.length()) { val p = prods.getJSONObject(k); if (p.optString("sku").equals(sku, true)) has = p.optInt("qty") }
                        }
                        // ETICHETĂ: raft → numele; virtual → "REBUTURI", numele propriu sau "Fără raft".
                        // Stația nu e pe etichetă (e în tab-uri).
                        val lbl = if (virtual) (if (code.uppercase().startsWith("LOC-REBUT")) "REBUTURI" else name.takeIf { it.isNotBlank() && it != code && !it.equals("Fără raft", true) } ?: "Fără raft") else name
                        // Takes the first run of digits in the name: "R11a" gives "11a", then
                        // "11", then 11; a name with no digit gives 0.
                        val num = (name.indexOfFirst { it.isDigit() }.takeIf { it >= 0 }?.let { name.substring(it) } ?: "").takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                        rows.add(Row(code, lbl, station, virtual, has, num))
                    }
                    // All shelves may have been filtered out, so an empty result gets its own
                    // message.
                    if (rows.isEmpty()) { toast(a, "Niciun raft pe stația ta"); return@onSuccess }
                    build(a, title, rows, onPick)
                }
            }
        }
    }

    private fun build(a: Activity, title: String, rows: List<Row>, onPick: (String, String) -> Unit) {
        // Base station names, without duplicates, sorted by ordine and then by name: "Zeta",
        // "Teliu - X" and "Bartolomeu - Final Picking" give Bartolomeu, Teliu, Zeta.
        val stations = rows.map { baza(it.station) }.distinct().sortedWith(compareBy({ ordine(it) }, { it }))
        // tab implicit = stația curentă, altfel prima cu produsul pe un raft real, altfel prima
        var station = Statia.curenta(a).let { c -> if (c != null && c in stations) c else stations.firstOrNull { st -> rows.any { baza(it.station) == st && it.has != null && !it.virtual } } ?: stations.first() }
        // An empty section means all sections are shown.
        var section = ""

        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a,14), dp(a,14), dp(a,14), dp(a,6)) }
        root.addView(TextView(a).apply { text = title; setTextColor(Pal.c(R.color.ink1)); textSize = 17f; setTypeface(typeface, Typeface.BOLD); setPadding(dp(a,4),0,0,dp(a,8)) })

        val tabRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // The tab strip is added only when there are several stations; render fills tabRow under
        // the same condition.
        if (stations.size > 1) root.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(tabRow) })

        // Rafturile virtuale (rebuturi/carantină/fără raft), deasupra secțiunilor
        val looseBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(a,8) } }
        root.addView(looseBox)

        // Secțiunile stației (literele din numele rafturilor)
        val secRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false; addView(secRow) }.apply { layoutParams = LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(a,4) } })

        val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(a).apply { addView(grid) }
        // The shelf grid scrolls inside a box half the screen height tall.
        root.addView(scroll.apply { layoutParams = LinearLayout.LayoutParams(-1, (a.resources.displayMetrics.heightPixels * 0.5).toInt()).apply { topMargin = dp(a,6) } })

        // The dialog is created before the first render so that the click handlers can dismiss it.
        val dialog = AlertDialog.Builder(a).setView(root).setNegativeButton("Renunță", null).create()

        fun render() {
            tabRow.removeAllViews(); secRow.removeAllViews(); grid.removeAllViews(); looseBox.removeAllViews()
            // === tab-urile stațiilor ===
            if (stations.size > 1) stations.forEach { st -> _chip(a, tabRow, st, station == st) { station = st; section = ""; render() } }
            val inS = rows.filter { baza(it.station) == station }
            // === rafturi virtuale: butoane separate, nu intră în grilă ===
            inS.filter { it.virtual }.forEach { r ->
                val code = r.code.uppercase(); val isRebut = code.startsWith("LOC-REBUT")
                // A shelf counts as quarantine when it is not a reject shelf and its station name
                // contains "suspect", ignoring case.
                val isCarant = !isRebut && r.station.contains("suspect", true)
                // Holds the shelf's own name when the label is neither of the two fixed labels.
                val kindTag = r.label.takeIf { it != "Fără raft" && it != "REBUTURI" }
                looseBox.addView(TextView(a).apply {
                    // A reject shelf at "Uzina 2 - X" holding 3 units shows "REBUTURI · Uzina 2 -
                    // X   (are 3)"; quarantine shows only the base station.
                    text = (if (isRebut) "REBUTURI · ${r.station}" else if (isCarant) "CARANTINĂ · ${baza(r.station)}" else kindTag?.let { "${it.uppercase()} · ${r.station}" } ?: "FĂRĂ RAFT · ${r.station}") +
                        (r.has?.let { "   (are $it)" } ?: "")
                    setTextColor(Color.WHITE); textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER_VERTICAL; minHeight = dp(a,48); setPadding(dp(a,14),dp(a,6),dp(a,14),dp(a,6))
                    // Colour by kind: dark red for rejects, brown for quarantine, orange for the
                    // rest.
                    background = GradientDrawable().apply { setColor(when { isRebut -> 0xFFB71C1C.toInt(); isCarant -> 0xFF6B5B2E.toInt(); else -> 0xFFEF6C00.toInt() }); cornerRadius = dp(a,10).toFloat() }
                    layoutParams = LinearLayout.LayoutParams(-1,-2).apply { bottomMargin = dp(a,6) }
                    // The label passed to onPick names the kind, then the full station name.
                    setOnClickListener { dialog.dismiss(); onPick(r.code, (if (isRebut) "Rebuturi · " else if (isCarant) "Carantină · " else kindTag?.let { "$it · " } ?: "Fără raft · ") + r.station) }
                })
            }
            // === RAFTURILE REALE ale stației ===
            val real = inS.filter { !it.virtual }
            // Sections are the leading letters of a label in upper case: "R5b" gives "R" and
            // "AB12" gives "AB". Labels that start with a digit give no section.
            val secs = real.map { it.label.trim().takeWhile { c -> c.isLetter() }.uppercase() }.filter { it.isNotBlank() }.distinct().sorted()
            // Section chips appear only when there are at least two sections; "Toate" is marked
            // while no section is chosen.
            if (secs.size > 1) { _chip(a, secRow, "Toate", section.isBlank()) { section = ""; render() }
                secs.forEach { sc -> _chip(a, secRow, sc, section == sc) { section = sc; render() } } }
            // Shelves whose label has no leading letters show only under "Toate". The sort puts
            // shelves holding the product first, then orders by section and number, so R5b comes
            // before R11a.
            val vis = real.filter { section.isBlank() || it.label.trim().takeWhile { c -> c.isLetter() }.equals(section, true) }
                .sortedWith(compareBy<Row>({ it.has == null }, { it.label.trim().takeWhile { c -> c.isLetter() }.uppercase() }, { it.num }, { it.label }))
            // The empty message depends on whether virtual-shelf buttons were shown above.
            if (vis.isEmpty()) grid.addView(TextView(a).apply { text = if (looseBox.childCount > 0) "Stația: fără rafturi definite" else "Niciun raft aici"; setTextColor(Pal.c(R.color.textFaint)); textSize = 14f; gravity = Gravity.CENTER; setPadding(dp(a,10),dp(a,20),dp(a,10),dp(a,20)) })
            else vis.chunked(3).forEach { chunk ->
                grid.addView(LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false
                    chunk.forEach { r -> addView(_tile(a, dialog, onPick, stations, r)) }
                    // Empty weighted spacers pad the last row, so a row of two tiles gets one
                    // spacer and each tile keeps a third of the width.
                    repeat(3 - chunk.size) { addView(View(a).apply { layoutParams = LinearLayout.LayoutParams(0,1,1f).apply { setMargins(dp(a,3),0,dp(a,3),0) } }) } })
            }
        }
        // The first render fills the views before the dialog is shown.
        render(); dialog.show()
    }

    /**
     * Adds a clickable chip at least 48dp square: teal fill and white text when selected,
     * otherwise an outlined card.
     */
    private fun _chip(a: Activity, parent: LinearLayout, txt: String, sel: Boolean, on: () -> Unit) {
        parent.addView(TextView(a).apply {
            text = txt; textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            minWidth = dp(a,48); minHeight = dp(a,48); setPadding(dp(a,14),0,dp(a,14),0)
            setTextColor(if (sel) Color.WHITE else Pal.c(R.color.tealText))
            background = GradientDrawable().apply { setColor(if (sel) 0xFF00695C.toInt() else Pal.c(R.color.card2)); cornerRadius = dp(a,10).toFloat(); if (!sel) setStroke(dp(a,1), Pal.c(R.color.line3)) }
            layoutParams = LinearLayout.LayoutParams(-2,-2).apply { marginEnd = dp(a,6) }
            setOnClickListener { on() }
        })
    }

    /**
     * Builds a tile with the label and, if the product is present, a second line "are N" at 60%
     * size. Labels longer than 6 characters use a smaller font.
     */
    private fun _tile(a: Activity, dialog: AlertDialog, onPick: (String, String) -> Unit, stations: List<String>, r: Row): TextView {
        return TextView(a).apply {
            val lines = SpannableStringBuilder(r.label.trim())
            if (r.has != null) { val s = lines.length; lines.append("\nare ${r.has}"); lines.setSpan(RelativeSizeSpan(0.6f), s, lines.length, 0) }
            text = lines
            textSize = if (r.label.trim().length > 6) 16f else 21f
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 3
            minHeight = dp(a,64); setPadding(dp(a,4),dp(a,6),dp(a,4),dp(a,6))
            setTextColor(if (r.has != null) Color.WHITE else Pal.c(R.color.ink1))
            background = GradientDrawable().apply { setColor(if (r.has != null) 0xFF00695C.toInt() else Pal.c(R.color.card2)); cornerRadius = dp(a,10).toFloat(); if (r.has == null) setStroke(dp(a,1), Pal.c(R.color.line3)) }
            layoutParams = LinearLayout.LayoutParams(0,-2,1f).apply { setMargins(dp(a,3),dp(a,3),dp(a,3),dp(a,3)) }
            // The station is added to the label unless there is exactly one station and the
            // shelf's station is exactly "Bartolomeu".
            setOnClickListener { dialog.dismiss(); onPick(r.code, if (stations.size != 1 || r.station != "Bartolomeu") "${r.label.trim()} · ${r.station}" else r.label.trim()) }
        }
    }

    /**
     * Converts dp to pixels and truncates: 14 at density 2.5 gives 35.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    private fun toast(a: Activity, m: String) {
        Toast.makeText(a, m, Toast.LENGTH_SHORT).show()
    }
}
