package ro.norleza.awbscanner

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Cont nou: email, nume și parolă; contul așteaptă aprobarea unui admin. */
class SignupActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Cont nou"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.visibility = View.GONE
        fun camp(h: String, tip: Int) = EditText(this).apply {
            hint = h; inputType = tip; setBackgroundResource(R.drawable.input_bg)
            val p = (10 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
            binding.box.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = p })
        }
        val email = camp("Email", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val nume = camp("Numele tău", InputType.TYPE_CLASS_TEXT)
        val parola = camp("Parola", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val mesaj = TextView(this).apply { setTextColor(Pal.c(R.color.danger)) }
        val trimite = Button(this).apply { text = "Creează contul" }
        binding.box.addView(trimite); binding.box.addView(mesaj)
        trimite.setOnClickListener {
            val e = email.text.toString().trim(); val n = nume.text.toString().trim(); val p = parola.text.toString()
            if (e.isBlank() || n.isBlank() || p.isBlank()) { mesaj.text = "Completează emailul, numele și parola"; return@setOnClickListener }
            trimite.isEnabled = false; binding.progress.visibility = View.VISIBLE; mesaj.text = ""
            thread {
                val r = runCatching { Api.signup(this, e, p, n) }
                runOnUiThread {
                    binding.progress.visibility = View.GONE; trimite.isEnabled = true
                    r.onSuccess {
                        mesaj.setTextColor(Pal.c(R.color.greenText))
                        mesaj.text = it.optString("message").ifBlank { "Cont creat. Poți intra după ce un admin îl aprobă." }
                    }.onFailure { mesaj.setTextColor(Pal.c(R.color.danger)); mesaj.text = it.message ?: "Eroare" }
                }
            }
        }
    }
}
