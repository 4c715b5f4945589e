/*
 * Builds a settings screen entirely in code, where the user picks the shelf-request sound and
 * previews it. Every choice is written through SunetRaft. There are three sources: the phone
 * default, stored as an empty string; the bundled RO-ALERT marker; or a URI returned by the system
 * ringtone picker, which deschideSelector launches and the alegeTon callback saves. After each
 * save, arata refreshes the label from numeTon. Admins also get a checkbox for the strong-alarm
 * flag, and leaving the screen stops any preview.
 */
package ro.norleza.awbscanner

import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

class SunetRaftActivity : BazaActivity() {

    private lateinit var col: LinearLayout
    private lateinit var tonCurent: TextView

    /**
     * This is registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. A cancelled picker returns early and saves
     * nothing.
     */
    private val alegeTon = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        if (r.resultCode != RESULT_OK) return@registerForActivityResult
        // API 33 added the typed getParcelableExtra overload, and older versions use the
        // deprecated untyped one.
        val uri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
            r.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            r.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        }
        // nimic ales sau tonul implicit = ton de sistem
        val salvat = if (uri == null || RingtoneManager.isDefault(uri)) "" else uri.toString()
        // Unlike alege, the value saved here is the picker's URI text, or empty when the picker
        // returned nothing or the default entry.
        SunetRaft.seteazaTon(this, salvat)
        arata()
        Toast.makeText(this, "✓ Salvat: ${SunetRaft.numeTon(this)}", Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("Sunet cereri la raft")
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Pal.c(R.color.bg))
            addView(col)
        })

        col.addView(text("Sunet cereri la raft", 20f, true))
        col.addView(text("Tonul notificării când pickerul cere un parfum de la raft. Se salvează pe acest telefon.", 13f, false, Pal.c(R.color.sub2)))

        tonCurent = text("", 16f, true).apply { setPadding(0, dp(16), 0, dp(8)) }
        col.addView(tonCurent)

        col.addView(buton("Tonul telefonului (implicit)") { alege("") })
        col.addView(buton("Alege din telefon · notificări…") {
            deschideSelector(RingtoneManager.TYPE_NOTIFICATION)
        })
        col.addView(buton("Alege din telefon · alarme…") {
            deschideSelector(RingtoneManager.TYPE_ALARM)
        })
        col.addView(buton("RO-ALERT") { alege(SunetRaft.TON_RO_ALERT) })
        col.addView(buton("▶ Testează") { SunetRaft.testeaza(this) })

        // Alarmă puternică — doar pentru admin.
        if (Prefs.isAdmin(this)) {
            col.addView(text("ADMIN", 11f, true, Pal.c(R.color.sub2)).apply { setPadding(0, dp(24), 0, dp(4)) })
            col.addView(CheckBox(this).apply {
                text = "Alarmă puternică"
                textSize = 16f
                // The checked state is set before the listener is attached, so loading the saved
                // value neither rewrites it nor shows a toast.
                isChecked = SunetRaft.puternica(this@SunetRaftActivity)
                setOnCheckedChangeListener { _, da ->
                    SunetRaft.seteazaPuternica(this@SunetRaftActivity, da)
                    Toast.makeText(this@SunetRaftActivity,
                        if (da) "Alarmă puternică pornită pe acest telefon" else "Alarmă puternică oprită",
                        Toast.LENGTH_SHORT).show()
                }
            })
            col.addView(text("Ecran roșu peste ecranul blocat, volum maxim și RO-ALERT în buclă. Doar pe acest telefon.", 12f, false, Pal.c(R.color.sub2)))
        }
        // This is called last, once tonCurent has been created, because arata writes into that
        // lateinit field.
        arata()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here keeps a preview from playing on after the screen is left or covered.
        SunetRaft.opresteTest()
    }

    private fun arata() { tonCurent.text = "Acum: ${SunetRaft.numeTon(this)}" }

    private fun alege(ton: String) {
        SunetRaft.seteazaTon(this, ton)
        arata()
        Toast.makeText(this, "✓ Salvat: ${SunetRaft.numeTon(this)}", Toast.LENGTH_SHORT).show()
    }

    private fun deschideSelector(tip: Int) {
        val existent = SunetRaft.tonAles(this)
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, tip)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Sunet cereri la raft")
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            // Only a phone-picked URI is preselected, because the empty default and the RO-ALERT
            // marker are not picker URIs.
            if (existent.isNotEmpty() && existent != SunetRaft.TON_RO_ALERT) {
                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existent))
            }
        }
        // If no app handles the picker action, launch throws and the failure becomes a toast
        // instead of a crash.
        runCatching { alegeTon.launch(intent) }
            .onFailure { Toast.makeText(this, "Telefonul nu are selector de tonuri", Toast.LENGTH_LONG).show() }
    }

    /**
     * Converts dp to pixels and truncates the result, so 20 dp at density 2.75 gives 55 px and 5
     * dp at density 1.5 gives 7.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun text(t: String, sp: Float, bold: Boolean, c: Int = Pal.c(R.color.ink1)) = TextView(this).apply {
        text = t; textSize = sp; setTextColor(c)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(4), 0, dp(4))
    }
    /**
     * Each button fills the width, has an 8 dp gap above it and keeps its label's case.
     */
    private fun buton(t: String, onClick: () -> Unit) = Button(this).apply {
        text = t; isAllCaps = false; textSize = 16f
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) }
        setOnClickListener { onClick() }
    }
}
