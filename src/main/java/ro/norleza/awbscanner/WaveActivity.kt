/*
 * Shows the open picking waves and lets a worker pick from one of them. reincarca fetches either
 * the list or one wave, depending on showingId, and the matching render method rebuilds
 * binding.box from scratch. Opening a wave, going back, creating one and closing one only change
 * showingId, so the next reincarca decides which screen appears. A pick comes either from a tap on
 * an unfinished line or from a hardware scan, and both end in wavePick for the wave that was open.
 * The scan receiver exists only between onResume and onPause.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Trasee de picking (valuri): lista deschisă, un traseu cu liniile lui (scan sau tap = +1 luat),
 * traseu nou din coduri de comenzi, închidere și foaia trimisă pe email.
 */
class WaveActivity : EcranActiuni() {
    /** Traseul deschis (0 = lista). */
    private var showingId = 0
    /**
     * Set in onResume and cleared in onPause, so hardware scans reach onScan only while the screen
     * is in front. It is null while the screen is paused.
     */
    private var scanReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        antet("Trasee picking")
        reincarca()
    }

    override fun onResume() {
        super.onResume()
        scanReceiver = HardwareScan.register(this) { onScan(it) }
    }

    override fun onPause() {
        super.onPause()
        HardwareScan.unregister(this, scanReceiver)
        scanReceiver = null
    }

    /**
     * Back from a wave returns to the list instead of finishing. Only back from the list closes
     * the activity.
     */
    override fun inapoi() { if (showingId != 0) { showingId = 0; reincarca() } else finish() }

    override fun reincarca() {
        val id = showingId
        // Zero selects the list call. Any other value fetches that wave and hands it to
        // renderWave.
        if (id != 0) fetch({ Api.waveGet(this, id) }) { renderWave(it) }
        else fetch({ Api.waveList(this) }) { renderList(it) }
    }

    private fun open(id: Int) { showingId = id; reincarca() }

    /**
     * Falls back to a numbered label when txt yields null for name, e.g. id 12 gives "Traseu #12".
     */
    private fun nume(w: JSONObject, id: Int) = w.txt("name") ?: "Traseu #$id"

    private fun renderList(j: JSONObject) {
        binding.title.text = "Trasee picking"
        // The whole box is cleared on every render, so a reload never leaves rows from the
        // previous screen.
        binding.box.removeAllViews()
        binding.box.addView(LinearLayout(this).apply {
            setPadding(dp(8), dp(8), dp(8), dp(4))
            addView(buton("Traseu nou", Pal.c(R.color.accentText), Pal.c(R.color.primarySoft)) { createDialog() })
        })
        val arr = j.optJSONArray("waves")
        // A missing or empty waves array still keeps the new-wave button above the empty message.
        if (arr == null || arr.length() == 0) {
            binding.box.addView(gol("Niciun traseu deschis.", R.color.textFaint)); return
        }
        for (i in 0 until arr.length()) {
            val w = arr.getJSONObject(i); val id = w.optInt("id")
            // The pill shows picked/qty for the whole wave, e.g. 4 of 10 pieces gives "4/10". The
            // subtitle appends the status after a dot only when txt returns one.
            rand(pastila("${w.optInt("picked")}/${w.optInt("qty")}", 0xFF2F54EB.toInt()), nume(w, id),
                "${w.optInt("orders")} comenzi" + (w.txt("status")?.let { " · $it" } ?: "")) { open(id) }
        }
    }

    private fun renderWave(w: JSONObject) {
        // Falls back to showingId when the reply has no id, so the email, close and pick actions
        // still target the open wave.
        val id = w.optInt("id", showingId)
        binding.title.text = nume(w, id)
        binding.box.removeAllViews()
        binding.box.addView(TextView(this).apply {
            text = "‹ Toate traseele"; setTextColor(Pal.c(R.color.accentText)); textSize = 14f
            setTypeface(typeface, Typeface.BOLD); minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { inapoi() }
        })
        binding.box.addView(LinearLayout(this).apply {
            setPadding(dp(8), dp(4), dp(8), dp(4))
            addView(buton("Foaia pe email", Pal.c(R.color.accentText), Pal.c(R.color.primarySoft)) {
                trimite({ Api.waveEmailSheet(this@WaveActivity, id) }) { r ->
                    toast("Foaia trimisă" + (r.txt("to")?.let { " la $it" } ?: ""))
                }
            })
            addView(buton("Închide traseul", Pal.c(R.color.softDangerText), Pal.c(R.color.dangerSoft)) { closeDialog(id) })
        })
        binding.box.addView(sectiune("SCANEAZĂ PRODUSUL SAU ATINGE LINIA: +1 LUAT"))
        // Without a lines array the back row, buttons and header stay, but no line rows are drawn.
        val lines = w.optJSONArray("lines") ?: return
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            val sku = l.optString("sku"); val qty = l.optInt("qty"); val picked = l.optInt("picked")
            // Lines with picked >= qty get their own colour and answer a tap with a toast instead
            // of a request. For example, 3/3 is complete, while a tap on 2/3 sends one more pick.
            rand(pastila("$picked/$qty", if (picked >= qty) 0xFF2E7D32.toInt() else 0xFFB54708.toInt()),
                l.txt("title") ?: sku, sku.uppercase() + (l.txt("shelf")?.let { " · raft $it" } ?: "")) {
                if (picked >= qty) toast("Linia e completă") else pick(id, sku)
            }
        }
    }

    /**
     * Each call adds exactly one piece of sku to wave id. The toast only confirms that the request
     * succeeded.
     */
    private fun pick(id: Int, sku: String) = trimite({ Api.wavePick(this, id, sku) }) { toast("+1 $sku") }

    /** Scanul unui produs pe traseul deschis = +1 luat. */
    private fun onScan(code: String) {
        // Whitespace around the scanned code is dropped, and blank reads are ignored before any
        // network call.
        val c = code.trim()
        if (c.isBlank()) return
        // The wave is captured here, so a result that arrives later is still credited to the wave
        // that was open at scan time.
        val id = showingId
        if (id == 0) return toast("Deschide întâi un traseu")
        // Api.scan runs off the main thread. runCatching turns any exception from it into the
        // onFailure branch instead of ending the thread with an error.
        thread {
            val r = runCatching { Api.scan(this, c) }
            runOnUiThread {
                // The result is dropped if the activity is finishing or destroyed when it comes
                // back, so no toast or pick runs on a dead screen.
                if (isFinishing || isDestroyed) return@runOnUiThread
                r.onSuccess { j ->
                    if (j.optString("kind") == "product") pick(id, j.optString("sku"))
                    else { Feedback.warn(this); toast("Scanează un PRODUS") }
                }.onFailure { Feedback.error(this); toast(it.message ?: "Cod necunoscut") }
            }
        }
    }

    private fun createDialog() {
        val name = EditText(this).apply { hint = "Nume (opțional)"; isSingleLine = true }
        val codes = EditText(this).apply {
            hint = "Comenzile traseului (una pe rând sau cu virgulă)"; minLines = 4; gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        AlertDialog.Builder(this).setTitle("Traseu nou")
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
                addView(name); addView(codes)
            })
            .setPositiveButton("Creează") { _, _ ->
                val list = codes.text.split('\n', ',', ';', ' ', '\t').map { it.trim() }.filter { it.isNotBlank() }
                // Codes are split on newlines, commas, semicolons, spaces and tabs, then trimmed
                // with blanks dropped, so "100, 101\n\n102" gives three codes. Duplicates are
                // kept. An all-blank field stops here and sends no request.
                if (list.isEmpty()) return@setPositiveButton toast("Scrie cel puțin o comandă")
                // The name is trimmed and may be empty. On success, a positive id in the reply
                // becomes showingId, and only a positive id does so.
                trimite({ Api.waveCreate(this, list, name.text.toString().trim()) }) { r ->
                    toast("Traseu creat: ${list.size} comenzi")
                    // Traseul nou se deschide direct (reîncărcarea de după îl arată).
                    if (r.optInt("id") > 0) showingId = r.optInt("id")
                }
            }
            .setNegativeButton("Renunță", null).show()
    }

    private fun closeDialog(id: Int) {
        // The wave is closed only after confirmation. On success showingId goes back to 0, so the
        // next reincarca draws the list.
        AlertDialog.Builder(this).setTitle("Închizi traseul?")
            .setMessage("Traseul dispare din lista celor deschise.")
            .setPositiveButton("Închide") { _, _ ->
                trimite({ Api.waveClose(this, id) }) { toast("Traseu închis"); showingId = 0 }
            }
            .setNegativeButton("Renunță", null).show()
    }
}
