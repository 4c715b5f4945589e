package ro.norleza.awbscanner

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Ecran pe activity_actions: citiri pe fir cu reîncercare la eroare, scrieri urmate de reîncărcare. */
abstract class EcranActiuni : BazaActivity() {
    protected lateinit var binding: ActivityActionsBinding
    /** Generația citirii: rezultatul unei citiri mai vechi e ignorat. */
    private var viewGen = 0
    private var busy = false

    /** Leagă antetul: titlu, înapoi, acasă, reîncărcare. */
    protected fun antet(titlu: String) {
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = titlu
        binding.btnBack.setOnClickListener { inapoi() }
        binding.btnHome.setOnClickListener { acasa() }
        binding.btnRefresh.visibility = View.VISIBLE
        binding.btnRefresh.setOnClickListener { reincarca() }
    }

    protected open fun inapoi() = finish()
    protected abstract fun reincarca()

    protected fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    protected fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    protected fun eroare(m: String?, retry: () -> Unit) = TextView(this).apply {
        text = (m ?: "Eroare") + " — atinge ca să reîncerci"
        setTextColor(Pal.c(R.color.softDangerText)); textSize = 15f
        setPadding(dp(14), dp(16), dp(14), dp(16)); setOnClickListener { retry() }
    }

    /** Citește [call] pe fir și desenează cu [ok]; la eroare, mesajul atins reîncarcă. */
    protected fun fetch(call: () -> JSONObject, ok: (JSONObject) -> Unit) {
        val gen = ++viewGen
        binding.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { call() }
            runOnUiThread {
                if (isFinishing || isDestroyed || gen != viewGen) return@runOnUiThread
                binding.progress.visibility = View.GONE
                r.onSuccess(ok).onFailure {
                    Feedback.error(this)
                    binding.box.removeAllViews()
                    binding.box.addView(eroare(it.message) { reincarca() })
                }
            }
        }
    }

    /** O scriere: la reușită [ok] cu răspunsul, apoi reîncărcarea ecranului; o singură scriere odată. */
    protected fun trimite(call: () -> JSONObject, ok: (JSONObject) -> Unit) {
        if (busy) return
        busy = true
        binding.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { call() }
            runOnUiThread {
                busy = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                binding.progress.visibility = View.GONE
                r.onSuccess { Feedback.ok(this); ok(it); reincarca() }
                    .onFailure { Feedback.error(this); toast(it.message ?: "Eroare") }
            }
        }
    }

    /** Mesaj centrat pentru o listă goală. */
    protected fun gol(t: String, culoare: Int = R.color.greenText) = TextView(this).apply {
        text = t; setTextColor(Pal.c(culoare)); textSize = 15f; gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD); setPadding(dp(14), dp(20), dp(14), dp(20))
    }

    protected fun sectiune(t: String) = TextView(this).apply {
        text = t; setTextColor(Pal.c(R.color.textSub)); textSize = 11f
        setTypeface(typeface, Typeface.BOLD); letterSpacing = 0.08f
        setPadding(dp(12), dp(12), dp(12), dp(4))
    }

    protected fun pastila(t: String, culoare: Int) = TextView(this).apply {
        text = t; setTextColor(Color.WHITE); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER; minWidth = dp(56)
        background = GradientDrawable().apply { setColor(culoare); cornerRadius = dp(10).toFloat() }
        setPadding(dp(6), dp(5), dp(6), dp(5))
    }

    protected fun buton(t: String, fg: Int, bg: Int, onClick: () -> Unit) = TextView(this).apply {
        text = t; textSize = 13f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        setTextColor(fg); minHeight = dp(48)
        background = GradientDrawable().apply { setColor(bg); cornerRadius = dp(10).toFloat() }
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(3); marginEnd = dp(3) }
        setOnClickListener { onClick() }
    }

    /** Rând de listă: pastila, titlul cu subtitlul, săgeata; urmat de o linie despărțitoare. */
    protected fun rand(p: TextView, titlu: String, sub: String, onTap: () -> Unit) {
        binding.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(56); setPadding(dp(12), dp(8), dp(12), dp(8))
            setOnClickListener { onTap() }
            addView(p)
            addView(LinearLayout(this@EcranActiuni).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10), 0, 0, 0)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                addView(TextView(this@EcranActiuni).apply {
                    text = titlu; setTextColor(Pal.c(R.color.ink1)); textSize = 14f
                    setTypeface(typeface, Typeface.BOLD); maxLines = 2
                })
                addView(TextView(this@EcranActiuni).apply {
                    text = sub; setTextColor(Pal.c(R.color.textFaint)); textSize = 12f
                })
            })
            addView(TextView(this@EcranActiuni).apply {
                text = "›"; setTextColor(Pal.c(R.color.chevron)); textSize = 20f
            })
        })
        binding.box.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, 1); setBackgroundColor(Pal.c(R.color.line1))
        })
    }
}
