/*
 * Builds the account profile screen entirely in code: a header with the account picture or
 * initials, the name, the user and the station, followed by cards of tappable rows. Results from
 * the gallery picker, the camera preview and the permission request all end in rezultat or
 * pornesteCamera. Any change redraws the whole screen through deseneaza. The three launchers are
 * registered as fields so they exist before the activity starts, which registerForActivityResult
 * requires.
 */
package ro.norleza.awbscanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/**
 * Profilul — poza contului și acțiunile de cont.
 */
class ProfilActivity : BazaActivity() {

    private lateinit var binding: ActivityActionsBinding
    /**
     * Converts dp to whole pixels by truncating, so 14 at density 2.0 gives 28 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * A null Uri means the picker was cancelled, so no message is shown; dinUri's Boolean result
     * goes straight to rezultat.
     */
    private val dinGalerie = registerForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) rezultat(ProfilPoza.dinUri(this, u))
    }
    /**
     * TakePicturePreview returns a small thumbnail Bitmap, not a full-size photo, or null when
     * cancelled.
     */
    private val dinCamera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { b ->
        if (b != null) rezultat(ProfilPoza.dinBitmap(this, b))
    }
    /**
     * Only a granted permission opens the camera; a refusal shows a long toast and the screen
     * stays as it is.
     */
    private val permisCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) pornesteCamera() else Toast.makeText(this, "Fără acces la cameră nu pot face poza.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Contul meu"; binding.btnBack.setOnClickListener { finish() }; binding.btnHome.setOnClickListener { acasa(this) }
        // Clears the box's own background and shadow, because deseneaza gives each card its own
        // rounded background.
        binding.box.background = null; binding.box.elevation = 0f
        binding.box.setPadding(0, 0, 0, dp(28))
        // Margine laterală și de sus pe containerul cutiei
        (binding.box.parent as? android.view.View)?.setPadding(dp(14), dp(12), dp(14), 0)
        // The first draw happens only after binding is set, since deseneaza and every helper go
        // through it.
        deseneaza()
    }

    /**
     * Redraws after every attempt so the header and the conditional remove row reflect the stored
     * picture.
     */
    private fun rezultat(ok: Boolean) { Toast.makeText(this, if (ok) "Poza e pusă" else "Nu am putut citi poza", Toast.LENGTH_SHORT).show(); deseneaza() }

    /**
     * launch can throw when no app handles the capture request; runCatching turns that into a
     * toast pointing to the gallery.
     */
    private fun pornesteCamera() = runCatching { dinCamera.launch(null) }.onFailure {
        Toast.makeText(this, "Scanerul n-are aplicație de cameră. Alege poza din galerie.", Toast.LENGTH_LONG).show()
    }

    /**
     * Makes a rounded rectangle in colour c, with a corner radius of r dp.
     */
    private fun forma(c: Int, r: Int) = GradientDrawable().apply { setColor(c); cornerRadius = dp(r).toFloat() }

    private fun deseneaza() {
        // Drops the old views first so repeated redraws don't stack duplicate sections.
        binding.box.removeAllViews()
        // Falls back to the user when the stored name is blank.
        val nume = Prefs.name(this).ifBlank { Prefs.user(this) }

        // CAP: poza contului + nume + cont + stație
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = forma(Pal.c(R.color.surface), 18)
            setPadding(dp(16), dp(22), dp(16), dp(18))
        }
        TextView(this).also { av ->
            val p = ProfilPoza.cerc(this)
            // A stored picture replaces the initials entirely.
            if (p != null) { av.background = p; av.text = "" }
            else {
                av.text = initiale(nume); av.gravity = Gravity.CENTER; av.textSize = 34f; av.setTextColor(0xFFFFFFFF.toInt())
                av.setTypeface(av.typeface, Typeface.BOLD)
                av.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Pal.c(R.color.primaryDark)) }
            }
            head.addView(av, LinearLayout.LayoutParams(dp(112), dp(112)))
        }
        TextView(this).also {
            it.text = nume; it.textSize = 20f; it.setTextColor(Pal.c(R.color.ink1))
            it.setTypeface(it.typeface, Typeface.BOLD); it.gravity = Gravity.CENTER; it.setPadding(0, dp(12), 0, 0); head.addView(it)
        }
        TextView(this).also {
            val statie = Statia.curenta(this)
            it.text = Prefs.user(this) + (if (statie != null) " · stația $statie" else "")
            it.textSize = 13f; it.setTextColor(Pal.c(R.color.sub5)); it.gravity = Gravity.CENTER; it.setPadding(0, dp(2), 0, 0)
            head.addView(it)
        }
        binding.box.addView(head)

        // poza contului
        rowLabel(binding.box, "POZA CONTULUI")
        val imgCard = card(binding.box)
        // With the permission already granted the camera opens at once; otherwise the request's
        // callback opens it after approval.
        row(imgCard, "Fă o poză", "cu camera scanerului", false) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) pornesteCamera()
            else permisCamera.launch(Manifest.permission.CAMERA)
        }
        // Any failure to open the picker is swallowed without a message.
        row(imgCard, "Alege din galerie", "o poză de pe scaner", false) { runCatching { dinGalerie.launch("image/*") } }
        // The remove row appears only while a picture exists, and the redraw hides it again after
        // deletion.
        if (ProfilPoza.are(this)) row(imgCard, "Scoate poza", "revin inițialele", true) { ProfilPoza.sterge(this); deseneaza() }

        // cont
        rowLabel(binding.box, "CONT")
        val contCard = card(binding.box)
        row(contCard, "Avatarul meu", "personajul care apare la scanare", false) {
            startActivity(Intent(this, AvatarActivity::class.java))
        }
        row(contCard, "Schimbă contul", "ieși și intră cu alt cont", true) {
            Prefs.signOut(this)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login can't return to
            // the signed-out screens.
            val i = Intent(this, LoginActivity::class.java); i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(i); finish()
        }

        binding.box.addView(TextView(this).apply {
            text = "Poza stă doar pe scanerul ăsta, la contul tău."
            textSize = 12f; setTextColor(Pal.c(R.color.sub5))
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
        })
    }

    /**
     * Takes the first letters of up to two name parts, splitting on whitespace, dots, @,
     * underscores and hyphens, and skips parts not starting with a letter. For example,
     * "ion.popescu@x" gives IP and "7 ana" gives A; with no part left the result is "?".
     */
    private fun initiale(nume: String): String {
        val p = nume.trim().split(Regex("[\\s.@_-]+")).filter { it.isNotBlank() && it[0].isLetter() }
        return p.take(2).joinToString("") { it.first().uppercase() }.ifBlank { "?" }
    }

    private fun rowLabel(box: LinearLayout, t: String) {
        box.addView(TextView(this).also {
            it.text = t; it.setTextColor(Pal.c(R.color.sub5)); it.textSize = 13f
            it.setTypeface(it.typeface, Typeface.BOLD); it.letterSpacing = 0.08f
            it.setPadding(dp(4), dp(20), dp(4), dp(8))
        })
    }

    private fun card(box: LinearLayout) = LinearLayout(this).also {
        it.orientation = LinearLayout.VERTICAL; it.background = forma(Pal.c(R.color.surface), 16)
        // Clipping keeps the row ripples and dividers inside the rounded corners.
        it.clipToOutline = true; box.addView(it)
    }

    /**
     * Each row after the first in a card gets a 1 px full-width divider above it (-1 is
     * MATCH_PARENT). rosu turns the title red.
     */
    private fun row(card: LinearLayout, titlu: String, sub: String, rosu: Boolean = false, f: () -> Unit) {
        if (card.childCount > 0) card.addView(View(this).apply { setBackgroundColor(Pal.c(R.color.line1)) },
            LinearLayout.LayoutParams(-1, 1))
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isClickable = true; isFocusable = true
            // efectul standard de atingere din temă
            val ra = TypedValue(); context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ra, true)
            foreground = ContextCompat.getDrawable(context, ra.resourceId)
            addView(TextView(context).apply { text = titlu; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(Pal.c(if (rosu) R.color.danger else R.color.ink1)) })
            addView(TextView(context).apply { text = sub; textSize = 13f; setTextColor(Pal.c(R.color.sub5)) })
            setOnClickListener { f() }
            card.addView(this)
        }
    }
}
