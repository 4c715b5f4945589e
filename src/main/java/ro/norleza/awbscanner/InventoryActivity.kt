package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.json.JSONArray
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Inventar: scanezi raftul la care ești (un cod nou primește nume), apoi îl numeri în vederea raftului. */
class InventoryActivity : BazaActivity() {

    private lateinit var b: ActivityActionsBinding
    var shelfCode = ""
    var shelfName = ""
    private var items: JSONArray? = null
    private var scanReceiver: BroadcastReceiver? = null
    private val camera = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) it.data?.getStringExtra("code")?.let { c -> scanat(c) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = "Inventar"
        b.btnBack.setOnClickListener { finish() }
        b.btnHome.setOnClickListener { acasa() }
        redraw()
    }

    override fun onResume() { super.onResume(); scanReceiver = HardwareScan.register(this) { scanat(it) } }
    override fun onPause() { super.onPause(); HardwareScan.unregister(this, scanReceiver); scanReceiver = null }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    fun redraw() {
        b.box.removeAllViews()
        b.box.addView(TextView(this).apply {
            text = if (shelfCode.isBlank()) "— scanează raftul —" else shelfName.ifBlank { shelfCode }
            setTextColor(0xFFFFFFFF.toInt()); textSize = 20f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setBackgroundColor(0xFF00695C.toInt()); setPadding(dp(14), dp(14), dp(14), dp(14))
        })
        b.box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, dp(10))
            addView(buton("Scanează", 0xFF1F6FEB.toInt()) { camera.launch(Intent(this@InventoryActivity, CameraScanActivity::class.java)) })
            if (shelfCode.isNotBlank()) addView(buton("Numără pe raft", Pal.c(R.color.fillNeutral)) {
                startActivity(Intent(this@InventoryActivity, ShelfViewActivity::class.java)
                    .putExtra("code", shelfCode).putExtra("name", shelfName))
            })
        })
        val arr = items
        if (shelfCode.isBlank() || arr == null || arr.length() == 0) b.box.addView(TextView(this).apply {
            text = if (shelfCode.isBlank()) "Scanează codul raftului.\nUn cod nou primește un nume." else "Nimic înregistrat pe raft."
            setTextColor(Pal.c(R.color.faintDecor)); textSize = 14f; gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(24))
        }) else for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { o ->
            b.box.addView(TextView(this).apply {
                text = "${o.optString("sku")}    ${o.optInt("qty")} buc"
                setTextColor(Pal.c(R.color.ink1)); textSize = 15f; setPadding(dp(4), dp(8), dp(4), dp(8))
            })
        }
    }

    private fun buton(t: String, color: Int, on: () -> Unit) = TextView(this).apply {
        text = t; setTextColor(0xFFFFFFFF.toInt()); textSize = 14f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.qty_bg); backgroundTintList = android.content.res.ColorStateList.valueOf(color)
        setPadding(dp(10), dp(11), dp(10), dp(11))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }
        setOnClickListener { on() }
    }

    /** Un raft cunoscut devine raftul curent; un cod necunoscut se definește cu un nume. */
    private fun scanat(raw: String) {
        val c = raw.trim(); if (c.isBlank()) return
        b.progress.visibility = View.VISIBLE
        thread {
            val r = runCatching { Api.shelfResolve(this, c) }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                b.progress.visibility = View.GONE
                val nume = r?.txt("name")
                if (nume == null) { defineste(c); return@runOnUiThread }
                Feedback.ok(this)
                shelfCode = c; shelfName = nume; items = r.optJSONArray("items")
                redraw()
            }
        }
    }

    private fun defineste(c: String) {
        val et = EditText(this).apply {
            hint = "nume raft (ex. A1-1-1)"; setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        }
        AlertDialog.Builder(this).setTitle("Raft nou $c")
            .setView(LinearLayout(this).apply { setPadding(dp(22), dp(10), dp(22), 0); addView(et) })
            .setPositiveButton("Definește") { _, _ ->
                val nm = et.text.toString().trim()
                if (nm.isBlank()) toast("Numele e obligatoriu") else { items = null; thread(block = ShelfDefineTask(this, c, nm)) }
            }
            .setNegativeButton("Renunță", null).show()
    }
}
