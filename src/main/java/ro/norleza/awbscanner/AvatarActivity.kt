/*
 * Lists every character from Avatar.PERSONAJE as a tappable row and marks the current choice with
 * a check. Tapping a row saves it, previews its success reaction, and redraws the whole list so
 * the check moves.
 */
package ro.norleza.awbscanner

import android.os.Bundle
import android.widget.TextView
import ro.norleza.awbscanner.databinding.ActivityActionsBinding

/** Alegerea personajului care reacționează la scanări (Avatar). */
class AvatarActivity : BazaActivity() {
    private lateinit var binding: ActivityActionsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = "Avatarul meu"
        binding.btnBack.setOnClickListener { finish() }
        binding.btnHome.setOnClickListener { acasa(this) }
        deseneaza()
    }

    private fun deseneaza() {
        binding.box.removeAllViews()
        val ales = Avatar.ales(this)
        // 14 dp converted to pixels, for example 42 px at density 3.
        val p = (14 * resources.displayMetrics.density).toInt()
        for ((id, v) in Avatar.PERSONAJE) {
            binding.box.addView(TextView(this).apply {
                // The empty id reads "Fără personaj", and other ids are capitalised, for example
                // "pisica" becomes "Pisica".
                text = (if (id == ales) "✓ " else "") + v.first + "  " + (if (id.isEmpty()) "Fără personaj" else id.replaceFirstChar { it.uppercase() })
                textSize = 18f; setTextColor(Pal.c(R.color.ink1)); setPadding(p, p, p, p)
                setBackgroundResource(R.drawable.row_ripple)
                // Choosing the empty id shows no preview, since laScanare returns early for it.
                setOnClickListener { Avatar.alege(this@AvatarActivity, id); Avatar.laScanare(this@AvatarActivity, "ok", null); deseneaza() }
            })
        }
    }
}
