package ro.norleza.awbscanner

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.chip
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.rand
import ro.norleza.awbscanner.AlertaRaftActivity.Companion.text
import ro.norleza.awbscanner.databinding.ActivityAdminBinding

/** Utilizatori (admin): rezumatul scanărilor, conturile (adaugă, modifică, aprobă, șterge). */
class AdminActivity : BazaActivity() {
    private lateinit var b: ActivityAdminBinding
    private var rolNou = "user"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityAdminBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        roluri(b.newRolBox, { rolNou }) { rolNou = it }
        b.btnAdd.onClickOnce { adauga() }
        lucreaza({ Api.admin(this) }) { rezumat(it) }
        incarcaUtilizatori()
    }

    /** Rulează [apel] pe un fir, apoi [ok] pe ecran; eroarea ajunge în userMsg. */
    private fun <T> lucreaza(apel: () -> T, ok: (T) -> Unit) = thread {
        val r = runCatching(apel)
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            r.onSuccess(ok).onFailure { Feedback.error(this); b.userMsg.text = it.message ?: "Eroare" }
        }
    }

    private fun obiecte(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
    private fun linie(t: String, c: Int = R.color.ink1) = text(this, t, 15f, false, Pal.c(c))
    private fun antet(box: LinearLayout, t: String) = box.addView(text(this, t, 16f, true, Pal.c(R.color.ink1)))

    private fun rezumat(j: JSONObject) {
        val s = j.optJSONObject("summary") ?: JSONObject()
        b.summary.text = "Azi: ${s.optInt("today")} scanări · Total: ${s.optInt("total")}"
        b.storesBox.removeAllViews(); b.opsBox.removeAllViews(); b.recentBox.removeAllViews()
        val mag = obiecte(j.optJSONArray("stores"))
        if (mag.isNotEmpty()) antet(b.storesBox, "Magazine")
        mag.forEach { b.storesBox.addView(linie("${it.txt("name") ?: "—"}: ${it.optInt("today")} azi")) }
        val ops = obiecte(j.optJSONArray("ops"))
        if (ops.isNotEmpty()) antet(b.opsBox, "Operatori")
        ops.forEach { b.opsBox.addView(linie("${it.txt("name") ?: it.txt("user") ?: "—"}: ${it.optInt("today")} azi")) }
        val rec = obiecte(j.optJSONArray("recent"))
        if (rec.isNotEmpty()) antet(b.recentBox, "Scanări recente")
        rec.forEach { r ->
            b.recentBox.addView(linie(listOfNotNull(r.txt("awb"), r.txt("user"), r.txt("store"), r.txt("at")).joinToString(" · "), R.color.textSub))
        }
    }

    private fun incarcaUtilizatori() = lucreaza({ Api.listUsers(this) }) { utilizatori(obiecte(it)) }

    private fun utilizatori(l: List<JSONObject>) {
        b.usersList.removeAllViews()
        antet(b.usersList, "Conturi (${l.size})")
        for (u in l) {
            val id = u.optInt("id")
            val nume = u.txt("name") ?: u.txt("username") ?: "#$id"
            val asteapta = !u.optBoolean("approved", true)
            val detalii = listOfNotNull(u.txt("username"), u.txt("title"), if (asteapta) "așteaptă aprobare" else u.txt("role"))
            b.usersList.addView(rand(this,
                linie("$nume\n${detalii.joinToString(" · ")}").apply { layoutParams = LinearLayout.LayoutParams(0, -2, 1f) },
                if (asteapta) chip(this, "Aprobă", false) { aproba(id, nume) } else chip(this, "Modifică", false) { modifica(u) },
                chip(this, "Șterge", false) { sterge(id, nume) }))
        }
        // Funcțiile din conturi, ca alegeri rapide pentru contul nou.
        b.titleChips.removeAllViews()
        l.mapNotNull { it.txt("title") }.distinct().forEach { t -> b.titleChips.addView(chip(this, t, false) { b.newTitle.setText(t) }) }
    }

    /** Alegerea rolului, ca chip-uri în [box]. */
    private fun roluri(box: LinearLayout, ales: () -> String, alege: (String) -> Unit) {
        box.removeAllViews()
        for ((r, eticheta) in ROLURI) box.addView(chip(this, eticheta, r == ales()) { alege(r); roluri(box, ales, alege) })
    }

    private fun adauga() {
        val user = b.newUser.text.toString().trim()
        val pass = b.newPass.text.toString()
        if (user.isEmpty() || pass.isEmpty()) { b.userMsg.text = "Completează utilizatorul și parola"; return }
        val nume = b.newName.text.toString().trim().ifEmpty { user }
        val titlu = b.newTitle.text.toString().trim()
        val rol = rolNou
        lucreaza({ Api.createUser(this, user, pass, rol, nume, titlu) }) {
            b.userMsg.text = "Cont creat: $user"
            Feedback.ok(this)
            listOf(b.newUser, b.newPass, b.newName, b.newTitle).forEach { it.setText("") }
            incarcaUtilizatori()
        }
    }

    private fun modifica(u: JSONObject) {
        val col = AlertaRaftActivity.coloana(this)
        fun intrare(hint: String, v: String?) = EditText(this).apply { this.hint = hint; setText(v.orEmpty()) }.also { col.addView(it) }
        val nume = intrare("Nume", u.txt("name"))
        val titlu = intrare("Funcție", u.txt("title"))
        val parola = intrare("Parolă nouă (opțional)", null)
        var rol = u.txt("role") ?: "user"
        col.addView(LinearLayout(this).also { roluri(it, { rol }) { r -> rol = r } })
        AlertDialog.Builder(this).setTitle(u.txt("username")).setView(col).setNegativeButton("Renunță", null)
            .setPositiveButton("Salvează") { _, _ ->
                val id = u.optInt("id")
                val (n, t, p, r) = listOf(nume.text.toString().trim(), titlu.text.toString().trim(), parola.text.toString(), rol)
                lucreaza({ Api.updateUser(this, id, name = n, title = t, role = r, password = p) }) {
                    b.userMsg.text = "Cont salvat"; incarcaUtilizatori()
                }
            }.show()
    }

    private fun aproba(id: Int, nume: String) {
        var rol = "user"
        val box = LinearLayout(this).also { roluri(it, { rol }) { r -> rol = r } }
        AlertDialog.Builder(this).setTitle("Aprobi $nume?").setView(AlertaRaftActivity.coloana(this).apply { addView(box) })
            .setNegativeButton("Renunță", null)
            .setPositiveButton("Aprobă") { _, _ ->
                val r = rol
                lucreaza({ Api.approveUser(this, id, r) }) { b.userMsg.text = "$nume aprobat"; incarcaUtilizatori() }
            }.show()
    }

    private fun sterge(id: Int, nume: String) {
        AlertDialog.Builder(this).setMessage("Ștergi contul $nume?").setNegativeButton("Nu", null)
            .setPositiveButton("Șterge") { _, _ ->
                lucreaza({ Api.deleteUser(this, id) }) { b.userMsg.text = "$nume șters"; incarcaUtilizatori() }
            }.show()
    }

    private companion object {
        val ROLURI = listOf("user" to "Operator", "admin" to "Admin")
    }
}
