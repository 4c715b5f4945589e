/*
 * Edits the rack-request basket kept by CosRaft and sends it as one batch. deseneaza rebuilds
 * every view from CosRaft.randuri after each change. Hardware scans add items only while the
 * screen is resumed, and the search box adds items without scanning. trimite posts the rows
 * without their error field on a background thread, then CosRaft.aplicaRezultat keeps only the
 * failed rows with their errors. The screen closes once the basket is empty.
 */
package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.chip
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.rand
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.text
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Coșul cererii de raft: cutii și urgent pe rând, trimis ca un singur lot. */
class CosRaftActivity : BazaActivity() {
    private lateinit var b: ActivityActionsBinding
    private var receptor: BroadcastReceiver? = null
    /**
     * Blocks a second send while one is in flight. It is set and cleared only on the UI thread.
     */
    private var trimite = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Coș cerere raft"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        deseneaza()
    }

    override fun onResume() {
        super.onResume()
        // The receiver lives only between onResume and onPause, so scans on other screens never
        // reach this basket. Each scanned item triggers a redraw.
        receptor = HardwareScan.register(this) { CosRaft.adaugaScanat(this, it, dupa = { deseneaza() }) }
    }

    override fun onPause() {
        super.onPause()
        HardwareScan.unregister(this, receptor)
        receptor = null
    }

    private fun deseneaza() {
        val box = b.box
        // A full rebuild. Every callback below captures this pass's row values, so each change
        // must be followed by another redraw.
        box.removeAllViews()
        val randuri = CosRaft.randuri(this)
        // The search box is recreated on every redraw, so any basket change clears the typed query
        // and its results.
        box.addView(cautare())
        if (randuri.isEmpty()) {
            box.addView(text(this, "Coșul e gol. Scanează un parfum sau caută-l mai sus.", 15f, false, Pal.c(R.color.textFaint)))
            return
        }
        for (r in randuri) {
            val cheie = r.optString("cheie")
            box.addView(text(this, r.optString("aroma"), 17f, true, Pal.c(R.color.ink1)))
            r.txt("eroare")?.let {
                box.addView(text(this, it, 13f, false, Pal.c(R.color.softDangerText)))
            }
            // The − and + chips write n−1 and n+1 from this draw. Any bound on the count is left
            // to CosRaft.seteazaCutii.
            val n = r.optInt("cutii")
            box.addView(rand(this,
                chip(this, "−", false) { CosRaft.seteazaCutii(this, cheie, n - 1); deseneaza() },
                text(this, "$n ${if (n == 1) "cutie" else "cutii"}", 16f, true, Pal.c(R.color.ink1)),
                chip(this, "+", false) { CosRaft.seteazaCutii(this, cheie, n + 1); deseneaza() },
                CheckBox(this).apply {
                    text = "Urgent"; isChecked = r.optBoolean("urgent")
                    // Saved without a redraw, since no other view shows the urgent flag.
                    setOnCheckedChangeListener { _, u -> CosRaft.seteazaUrgent(this@CosRaftActivity, cheie, u) }
                }))
        }
        // The send button's label comes from CosRaft.text.
        box.addView(CosRaft.buton(this, CosRaft.text(this), 0xFFC2185B.toInt()) { trimite() })
        box.addView(CosRaft.buton(this, "Golește coșul", 0xFF455A64.toInt(), 44) {
            CosRaft.goleste(this); deseneaza()
        })
    }

    /** Cererea fără scan: caută aroma și adaug-o în coș. */
    private fun cautare(): View {
        val col = AlertaRaftActivity.coloana(this).apply { setPadding(0, 0, 0, 0) }
        val q = EditText(this).apply { hint = "Caută aroma (fără scan)"; isSingleLine = true }
        val rez = AlertaRaftActivity.coloana(this).apply { setPadding(0, 0, 0, 0) }
        // The keyboard action and the chip run the same search. Returning true consumes the editor
        // action.
        q.setOnEditorActionListener { _, _, _ -> cauta(q.text.toString(), rez); true }
        col.addView(rand(this, q.apply { layoutParams = android.widget.LinearLayout.LayoutParams(0, -2, 1f) },
            chip(this, "Caută", false) { cauta(q.text.toString(), rez) }))
        col.addView(rez)
        return col
    }

    private fun cauta(q: String, rez: android.widget.LinearLayout) {
        // A blank query returns before the progress bar appears.
        if (q.isBlank()) return
        b.progress.visibility = View.VISIBLE
        thread {
            // The network call runs on a worker thread. Its Result, success or failure, is handled
            // back on the UI thread.
            val r = runCatching { Api.alertaCauta(this, "Parfumuri", q, "", 0) }
            runOnUiThread {
                // The screen may have closed during the request, in which case the result is
                // dropped.
                if (isFinishing) return@runOnUiThread
                b.progress.visibility = View.GONE
                rez.removeAllViews()
                r.onFailure { rez.addView(text(this, it.message.toString(), 14f, false, Pal.c(R.color.softDangerText))) }
                r.onSuccess { j ->
                    val v = j.optJSONArray("variante") ?: JSONArray()
                    if (v.length() == 0) rez.addView(text(this, "Nimic pentru „$q”", 14f, false, Pal.c(R.color.textFaint)))
                    for (i in 0 until v.length()) {
                        // Entries that are not JSON objects are skipped.
                        val p = v.optJSONObject(i) ?: continue
                        rez.addView(text(this, "+ " + p.optString("aroma"), 16f, false, Pal.c(R.color.ink1)).apply {
                            onClickOnce {
                                // adauga returns the row and whether the key was already in the
                                // basket. A repeat gives a warning instead of the success sound,
                                // and the toast reports which case happened.
                                val (rand, deja) = CosRaft.adauga(this@CosRaftActivity, p.optString("cheie"), p.optString("aroma"), p.optJSONObject("brand"), null)
                                if (deja) Feedback.warn(this@CosRaftActivity) else Feedback.ok(this@CosRaftActivity, "alerta-raft-cos")
                                CosRaft.toast(this@CosRaftActivity, CosRaft.mesajAdaugat(p.optString("aroma"), rand, deja))
                                deseneaza()
                            }
                        })
                    }
                }
            }
        }
    }

    /** TRIMITE: tot coșul într-un lot; rândurile ratate rămân în coș cu eroarea lor. */
    private fun trimite() {
        // Taps during a running send are ignored.
        if (trimite) return
        val randuri = CosRaft.randuri(this)
        if (randuri.isEmpty()) return
        trimite = true
        b.progress.visibility = View.VISIBLE
        val lot = CosRaft.lotId(this)
        // Each row is copied through its JSON text, so removing "eroare" for the request leaves
        // the stored rows untouched.
        val corp = JSONArray(randuri.map { JSONObject(it.toString()).apply { remove("eroare") } })
        thread {
            val r = runCatching { Api.alertaLot(this, "Parfumuri", lot, corp) }
            runOnUiThread {
                // Cleared before the isFinishing check, so the flag is reset even when the result
                // is dropped.
                trimite = false
                if (isFinishing) return@runOnUiThread
                b.progress.visibility = View.GONE
                r.onSuccess { j ->
                    val rez = j.optJSONArray("rezultate")
                    val erori = HashMap<String, String>()
                    // A missing rezultate array means no errors, so every posted row counts as
                    // sent.
                    for (i in 0 until (rez?.length() ?: 0)) {
                        val o = rez?.optJSONObject(i) ?: continue
                        o.txt("eroare")?.let { erori[o.optString("cheie")] = it }
                    }
                    // Sent rows are the posted keys minus those with an error. For example, rows
                    // A, B and C with an error for B give trimise {A, C}.
                    val trimise = randuri.map { it.optString("cheie") }.filter { it !in erori }.toSet()
                    CosRaft.aplicaRezultat(this, trimise, erori)
                    if (erori.isEmpty()) Feedback.ok(this, "alerta-raft-cer") else Feedback.warn(this)
                    CosRaft.toast(this, if (erori.isEmpty()) "Cerut: ${trimise.size} arome · helperul e anunțat"
                          else "Trimise ${trimise.size}, ratate ${erori.size}")
                    // When everything was sent the basket is empty and the screen closes.
                    // Otherwise the failed rows are redrawn with their errors.
                    if (CosRaft.gol(this)) finish() else deseneaza()
                }
                // On failure the basket is left unchanged, so every row stays for a retry.
                r.onFailure { Feedback.error(this); CosRaft.toast(this, "Coșul n-a plecat: ${it.message}") }
            }
        }
    }
}
