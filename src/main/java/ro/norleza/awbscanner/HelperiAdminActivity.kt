package ro.norleza.awbscanner

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.chip
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.rand
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.text
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Admin: helperii stației Parfumuri (adaugă, scoate) și RO-ALERT pe stație. */
class HelperiAdminActivity : BazaActivity() {
    private lateinit var b: ActivityActionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Helperi · Parfumuri"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        b.btnRefresh.visibility = View.VISIBLE
        b.btnRefresh.setOnClickListener { incarca() }
        incarca()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_LONG).show()

    /** Rulează [apel] pe un fir, apoi [ok] pe ecran; eroarea ajunge în toast. */
    private fun lucreaza(apel: () -> JSONObject, ok: (JSONObject) -> Unit) {
        b.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching(apel)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                b.progress.visibility = View.GONE
                r.onSuccess(ok).onFailure { Feedback.error(this); toast(it.message.toString()) }
            }
        }
    }

    private fun incarca() = lucreaza({ Api.helperiAdmin(this, "Parfumuri") }) { deseneaza(it) }

    private fun deseneaza(j: JSONObject) {
        val box = b.box
        box.removeAllViews()
        box.addView(CheckBox(this).apply {
            text = "RO-ALERT pe stație"; isChecked = j.optBoolean("ro_alert")
            setOnCheckedChangeListener { _, da ->
                lucreaza({ Api.alertaSetari(this@HelperiAdminActivity, "Parfumuri", da) }) { toast(if (da) "RO-ALERT pornit" else "RO-ALERT oprit") }
            }
        })
        box.addView(chip(this, "+ Adaugă helper", false) { dialogAdauga() })
        val arr = j.optJSONArray("helperi")
        if (arr == null || arr.length() == 0) box.addView(text(this, "Niciun helper pe stație.", 15f, false, Pal.c(R.color.textFaint)))
        for (i in 0 until (arr?.length() ?: 0)) {
            val h = arr?.optJSONObject(i) ?: continue
            val u = h.optString("user")
            box.addView(rand(this,
                text(this, h.optString("nume").ifBlank { u } + " (" + u + ")" + (if (h.optBoolean("disponibil")) " · disponibil" else ""),
                    16f, false, Pal.c(R.color.ink1)).apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) },
                chip(this, "Scoate", false) {
                    AlertDialog.Builder(this).setMessage("Scoți $u de la helperi?")
                        .setPositiveButton("Scoate") { _, _ -> lucreaza({ Api.helperScoate(this, "Parfumuri", u) }) { incarca() } }
                        .setNegativeButton("Nu", null).show()
                }))
        }
    }

    private fun dialogAdauga() {
        val col = AlertaRaftActivity.coloana(this)
        val q = EditText(this).apply { hint = "Nume sau utilizator"; isSingleLine = true }
        val rez = AlertaRaftActivity.coloana(this)
        col.addView(q); col.addView(rez)
        val d = AlertDialog.Builder(this).setTitle("Adaugă helper").setView(col).setNegativeButton("Închide", null).create()
        col.addView(chip(this, "Caută", false) {
            lucreaza({ Api.helperiConturi(this, q.text.toString().trim()) }) { j ->
                rez.removeAllViews()
                val arr = j.optJSONArray("conturi")
                if (arr == null || arr.length() == 0) rez.addView(text(this, "Niciun cont.", 14f, false, Pal.c(R.color.textFaint)))
                for (i in 0 until (arr?.length() ?: 0)) {
                    val c = arr?.optJSONObject(i) ?: continue
                    val u = c.optString("user")
                    rez.addView(text(this, "+ " + c.optString("nume").ifBlank { u } + " ($u)", 16f, false, Pal.c(R.color.ink1)).apply {
                        onClickOnce { d.dismiss(); lucreaza({ Api.helperAdauga(this@HelperiAdminActivity, "Parfumuri", u) }) { toast("$u e helper"); incarca() } }
                    })
                }
            }
        })
        d.show()
    }
}
