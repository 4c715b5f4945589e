/*
 * Stores one chosen character per user in the "awb" preferences under "avatar_" plus the user
 * name. laScanare shows that character's emoji with its success or error line as a short toast. An
 * empty id means no character, and PERSONAJE keeps insertion order, which is the order the chooser
 * lists them in.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** Personajul ales (AvatarActivity) care reacționează la scanări pe ecranul curent. */
object Avatar {
    /** id → (chip, reacție la ok, reacție la eroare); "" = niciun personaj. */
    val PERSONAJE = linkedMapOf(
        "" to Triple("—", "", ""),
        "pisica" to Triple("🐱", "Miau! Bravo!", "Mrrr… mai încearcă"),
        "caine" to Triple("🐶", "Ham! Perfect!", "Ham? Nu e bun"),
        "robot" to Triple("🤖", "Cod acceptat", "Eroare detectată"),
        "bufnita" to Triple("🦉", "Înțelept ales!", "Hmm, verifică"),
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("awb", Context.MODE_PRIVATE)

    fun ales(ctx: Context): String = prefs(ctx).getString("avatar_" + Prefs.user(ctx), "") ?: ""

    fun alege(ctx: Context, id: String) {
        prefs(ctx).edit().putString("avatar_" + Prefs.user(ctx), id).apply()
    }

    /** Reacția personajului: "ok" sau "error"; fără personaj ales nu apare nimic. */
    fun laScanare(ctx: Context, tip: String, op: String?) {
        // The empty id has its own entry too, so the takeIf check is what turns "no character"
        // into an early return.
        val p = PERSONAJE[ales(ctx)]?.takeIf { ales(ctx).isNotEmpty() } ?: return
        // Only tip "error" selects the error line; any other value gets the success line.
        val text = "${p.first} " + if (tip == "error") p.third else p.second
        val app = ctx.applicationContext
        // The toast is posted to the main looper, so callers on background threads work. The
        // application context avoids keeping the caller alive.
        Handler(Looper.getMainLooper()).post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
    }
}
