package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Caută produse după SKU / denumire; cu `pick=true` întoarce SKU-ul ales (extra `sku`). */
class SearchActivity : BazaActivity() {

    private lateinit var b: ActivityActionsBinding
    private lateinit var q: EditText
    private lateinit var lista: LinearLayout
    private var pick = false
    private var gen = 0
    private val h = Handler(Looper.getMainLooper())
    private val cautaAmanat = Runnable { cauta(q.text.toString()) }
    private var scanReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        pick = intent.getBooleanExtra("pick", false)
        b.title.text = if (pick) "Alege produsul" else "Caută produs"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        q = EditText(this).apply {
            hint = "SKU sau denumire"; setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun afterTextChanged(s: Editable?) { h.removeCallbacks(cautaAmanat); h.postDelayed(cautaAmanat, 350) }
            })
        }
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        b.box.addView(q); b.box.addView(lista)
    }

    override fun onResume() { super.onResume(); scanReceiver = HardwareScan.register(this) { q.setText(it.trim()) } }
    override fun onPause() { super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null }
    override fun onDestroy() { h.removeCallbacks(cautaAmanat); super.onDestroy() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun cauta(text: String) {
        val t = text.trim()
        val g = ++gen
        lista.removeAllViews()
        if (t.length < 2) { b.progress.visibility = View.GONE; return }
        b.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { Api.productSearch(this, t) }
            runOnUiThread {
                // Doar ultimul răspuns contează; cele vechi se aruncă.
                if (isFinishing || isDestroyed || g != gen) return@runOnUiThread
                b.progress.visibility = View.GONE
                r.onSuccess { res ->
                    val arr = res.optJSONArray("products")
                    if (arr == null || arr.length() == 0) lista.addView(mesaj("Niciun produs pentru „$t”"))
                    else for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { lista.addView(rand(it)) }
                }.onFailure { Feedback.error(this); lista.addView(mesaj(it.message ?: "Eroare")) }
            }
        }
    }

    private fun rand(p: JSONObject): View {
        val sku = p.optString("sku")
        val titlu = p.txt("title")
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(10), dp(4), dp(10))
            addView(TextView(this@SearchActivity).apply {
                text = sku; setTextColor(Pal.c(R.color.ink1)); textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            })
            if (titlu != null) addView(TextView(this@SearchActivity).apply {
                text = titlu; setTextColor(Pal.c(R.color.sub4)); textSize = 12f; maxLines = 2
            })
            setOnClickListener { ales(sku) }
        }
    }

    private fun ales(sku: String) {
        if (sku.isBlank()) return
        if (pick) { setResult(RESULT_OK, Intent().putExtra("sku", sku)); finish() }
        else startActivity(Intent(this, ProductActivity::class.java).putExtra("sku", sku))
    }

    private fun mesaj(m: String) = TextView(this).apply {
        text = m; setTextColor(Pal.c(R.color.faintDecor)); textSize = 14f; gravity = Gravity.CENTER
        setPadding(0, dp(24), 0, dp(24))
    }
}
