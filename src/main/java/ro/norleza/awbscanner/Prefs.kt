package ro.norleza.awbscanner

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Prefs {
    const val DEFAULT_URL = "https://scripts.example"

    private const val FILE = "awb_prefs"
    private const val K_URL = "base_url"
    private const val K_TOKEN = "token"
    private const val K_ROLE = "role"
    private const val K_USER = "user"
    private const val K_NAME = "name"
    private const val K_TITLE = "title"
    private const val K_DAY = "login_day"
    private const val K_PASS_CURATAT = "pass_curatat_v6"
    private const val K_PASS = "pass"
    private const val K_REMEMBER = "remember"
    private const val K_COMPACT = "compact"

    @Volatile private var cached: SharedPreferences? = null

    // Preferințele stau criptate. Migrare one-shot din fișierul vechi, în clar.
    private fun prefs(ctx: Context): SharedPreferences {
        cached?.let { return it }
        synchronized(this) {
            // Second check inside the lock, so threads that raced past the first one build and
            // migrate the store only once.
            cached?.let { return it }
            val app = ctx.applicationContext
            val vechi = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // Any failure creating the key or the encrypted file gives null and falls through to
            // the plain file.
            val criptat = runCatching {
                val mk = MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    app, "${FILE}_secure", mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }.getOrNull()
            if (criptat != null) {
                // The flag lives in the encrypted file, so the copy runs once per install even
                // when the clean-up below is skipped.
                if (!criptat.getBoolean("_migrated", false)) {
                    criptat.edit().apply {
                        // Only primitive types are copied; a string set in the old file stays
                        // behind, which keeps chiarCurat false and the plain file is then not
                        // cleared.
                        vechi.all.forEach { (k, v) ->
                            when (v) {
                                is String -> putString(k, v)
                                is Boolean -> putBoolean(k, v)
                                is Int -> putInt(k, v)
                                is Long -> putLong(k, v)
                                is Float -> putFloat(k, v)
                            }
                        }
                        putBoolean("_migrated", true)
                    }.apply()
                    // Curăță pref-ul în clar DOAR dacă varianta criptată are toate
                    // cheile la locul lor.
                    val chiarCurat = vechi.all.keys.all { criptat.contains(it) }
                    if (vechi.all.isEmpty() || chiarCurat) {
                        vechi.edit().clear().apply()
                    }
                }
                return criptat.also { cached = it }
            }
            // Fallback: criptarea nu e disponibilă, rămânem pe fișierul vechi.
            cached = vechi
            // The fallback is cached too, so encryption is not retried until the process restarts.
            return vechi
        }
    }

    // Ziua curentă, în formatul salvat sub K_DAY.
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Salvează sesiunea. Dacă userul diferă de cel precedent, golește și coada de retururi. */
    fun save(ctx: Context, baseUrl: String, token: String, role: String, user: String, name: String, title: String = "") {
        // Read before the edit below overwrites K_USER. An empty stored user, as after unchecking
        // remember me, also differs, so the queue is cleared then as well.
        if (user(ctx) != user) {
            ReturStore.goleste()   // refuzurile «orfan», de la sesiunea altui curier
        }
        Statia.uita()
        prefs(ctx).edit()
            .putString(K_URL, baseUrl)
            .putString(K_TOKEN, token)
            .putString(K_ROLE, role)
            .putString(K_USER, user)
            .putString(K_NAME, name)
            .putString(K_TITLE, title)
            // Ziua login-ului; isLoggedIn() o compară cu ziua de azi.
            .putString(K_DAY, today())
            // Stațiile permise sunt ale sesiunii vechi.
            .remove("statii_permise")
            .apply()
    }

    /**
     * DEFAULT_URL only when no URL was ever saved.
     */
    fun baseUrl(ctx: Context) = prefs(ctx).getString(K_URL, DEFAULT_URL)
    fun token(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)
    fun appKey(ctx: Context): String = prefs(ctx).getString("app_key", "") ?: ""
    fun role(ctx: Context): String = prefs(ctx).getString(K_ROLE, "user") ?: "user"
    fun user(ctx: Context): String = prefs(ctx).getString(K_USER, "") ?: ""
    /**
     * A blank or missing name falls back to the login user, which may itself be empty.
     */
    fun name(ctx: Context): String =
        prefs(ctx).getString(K_NAME, null)?.takeIf { it.isNotBlank() } ?: user(ctx)

    fun title(ctx: Context): String = prefs(ctx).getString(K_TITLE, "") ?: ""

    /** True doar pentru admin (case-insensitive). */
    fun isAdmin(ctx: Context): Boolean = role(ctx).lowercase() == "admin"

    /** Sesiunea e validă (token + autentificare azi). */
    fun isLoggedIn(ctx: Context): Boolean {
        val t = token(ctx)
        if (t.isNullOrBlank()) return false
        // today() uses Locale.US so the saved day always has ASCII digits. It is a plain string
        // compare in the device time zone, so a session saved in the evening fails this check
        // after local midnight.
        return prefs(ctx).getString(K_DAY, "") == today()
    }

    /** True când există un token salvat, dar `login_day` ≠ ziua de azi. */
    fun sesiuneDeIeri(ctx: Context): Boolean {
        val t = token(ctx)
        if (t.isNullOrBlank()) return false
        // A token with no stored day also counts as yesterday's session, since an empty day never
        // equals today.
        return prefs(ctx).getString(K_DAY, "") != today()
    }

    /** Deconectare soft: ștergem doar token-ul și ziua login-ului; user-ul rămâne. */
    fun logout(ctx: Context) {
        // K_USER and K_PASS are kept; signOut also removes the password.
        prefs(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_DAY)
            .apply()
    }

    /** Ieșire explicită: se șterg token-ul, ziua login-ului și parola veche. */
    fun signOut(ctx: Context) {
        prefs(ctx).edit()
            .remove(K_TOKEN)
            .remove(K_DAY)
            .remove(K_PASS)
            .apply()
    }

    /** Curăță o singură dată câmpul PAROLĂ vechi (clar) lăsat în urmă de versiunile
     *  mai vechi — user-ul se păstrează, token-ul NU e atins. */
    fun curataParoleVechi(ctx: Context) {
        val p = prefs(ctx)
        // One-shot guard; logout and signOut never remove this flag, so the clean-up does not run
        // again.
        if (p.getBoolean(K_PASS_CURATAT, false)) return
        p.edit()
            .remove(K_PASS)
            .putBoolean(K_PASS_CURATAT, true)
            .apply()
    }

    // ─── Remember me ───────────────────────────────────────────────────────

    /** Bifa „Ține-mă minte" (ON implicit). */
    fun rememberCreds(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_REMEMBER, true)

    fun setRememberCreds(ctx: Context, v: Boolean) {
        // Unchecking also removes K_USER, so the next save() sees a different user and clears
        // ReturStore.
        prefs(ctx).edit().putBoolean(K_REMEMBER, v)
            // Debifarea șterge și user-ul reținut.
            .also { if (!v) it.remove(K_USER) }
            .apply()
    }

    fun saveCreds(ctx: Context, user: String) {
        // Parola nu se salvează; se șterge și cea veche.
        prefs(ctx).edit().putString(K_USER, user).remove(K_PASS).apply()
    }

    // ─── Statia curenta ────────────────────────────────────────────────────

    /** Statia aleasa (ex. "BH4"). Null = niciuna aleasa. */
    fun statie(ctx: Context): String? =
        prefs(ctx).getString("statie_terminal", null)?.takeIf { it.isNotBlank() }

    fun setStatie(ctx: Context, v: String) {
        prefs(ctx).edit().putString("statie_terminal", v).apply()
    }

    // ─── Stații permise ────────────────────────────────────────────────────

    /** Stațiile permise, salvate ca text. */
    fun statiiPermise(ctx: Context): String? = prefs(ctx).getString("statii_permise", null)

    fun setStatiiPermise(ctx: Context, v: String?) {
        // Passing null to putString removes the key, the same as save() does on each new session.
        prefs(ctx).edit().putString("statii_permise", v).apply()
    }

    /** Listele de etichete, separate pe user (cheia include userul). */
    fun eticheteLista(ctx: Context): String? =
        prefs(ctx).getString("etichete_lista_${user(ctx)}", null)

    fun setEticheteLista(ctx: Context, v: String?) {
        // The key is bound to the user at call time; once K_USER is removed, reads and writes go
        // to the key with an empty user suffix.
        prefs(ctx).edit().putString("etichete_lista_${user(ctx)}", v).apply()
    }

    fun eticheteEsuate(ctx: Context): String? =
        prefs(ctx).getString("etichete_esuate_${user(ctx)}", null)

    fun setEticheteEsuate(ctx: Context, v: String?) {
        prefs(ctx).edit().putString("etichete_esuate_${user(ctx)}", v).apply()
    }

    /** Stațiile unde se poate tipări — din /can (print_statii). */
    fun printStatii(ctx: Context): String? = prefs(ctx).getString("print_statii", null)

    fun setPrintStatii(ctx: Context, v: String?) {
        prefs(ctx).edit().putString("print_statii", v).apply()
    }

    /** Stațiile cu retur direct. */
    fun returDirectStatii(ctx: Context): String? =
        prefs(ctx).getString("retur_direct_statii", null)

    fun setReturDirectStatii(ctx: Context, v: String?) {
        prefs(ctx).edit().putString("retur_direct_statii", v).apply()
    }

    // ─── Switch compact ────────────────────────────────────────────────────

    fun compact(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_COMPACT, false)

    fun setCompact(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(K_COMPACT, v).apply()
    }

    // ─── Temă & culoare ────────────────────────────────────────────────────

    /** Tema bifată DE MINE — distinsă de cea servită de server (TemeEveniment). */
    fun themeMeu(ctx: Context): String =
        prefs(ctx).getString("theme", "light") ?: "light"

    fun setThemeMeu(ctx: Context, v: String) =
        prefs(ctx).edit().putString("theme", v).apply()

    /** Modul local (light/dark/auto) mapat pe valoarea pe care o înțelege
     *  serverul (luminos/intunecat/auto). Simetric cu modLocal(). */
    fun modServer(v: String): String = when (v) {
        "dark" -> "intunecat"
        "auto" -> "auto"
        else   -> "luminos"
    }

    /**
     * Inverse of modServer for the three server values; anything else, including null, gives null.
     * Round trip: "dark" to "intunecat" and back to "dark", while unknown local values go to
     * "luminos" and return as "light".
     */
    fun modLocal(v: String?): String? = when (v) {
        "auto"       -> "auto"
        "luminos"    -> "light"
        "intunecat"  -> "dark"
        else         -> null
    }

    /** Tema efectivă: cea ajustată de TemeEveniment, altfel a mea. */
    fun theme(ctx: Context): String =
        TemeEveniment.modAjustat(ctx) ?: themeMeu(ctx)

    /** Dacă TemeEveniment preia schimbarea, nu se scrie local; altfel tema se
     *  salvează local și se trimite prin Personal. */
    fun setTheme(ctx: Context, v: String) {
        // A true result means TemeEveniment took the change, so nothing is stored locally or sent
        // through Personal.
        if (TemeEveniment.ajusteaza(ctx, "mod", modServer(v))) return
        setThemeMeu(ctx, v)
        Personal.setTemaMea(ctx, "mod", modServer(v))
    }

    /** Accentul bifat DE MINE. */
    fun accentMeu(ctx: Context): String =
        prefs(ctx).getString("accent", "albastru") ?: "albastru"

    fun setAccentMeu(ctx: Context, v: String) =
        prefs(ctx).edit().putString("accent", v).apply()

    fun accent(ctx: Context): String =
        TemeEveniment.accentEfectiv(ctx) ?: accentMeu(ctx)

    /** Dacă TemeEveniment preia schimbarea, nu se scrie local; altfel accentul
     *  se salvează local și se trimite prin Personal. */
    fun setAccent(ctx: Context, v: String) {
        if (TemeEveniment.ajusteaza(ctx, "accent", v)) return
        setAccentMeu(ctx, v)
        Personal.setTemaMea(ctx, "accent", v)
    }

    /**
     * Any value other than "dark" or "auto", including unknown ones, gives MODE_NIGHT_NO.
     */
    fun nightMode(ctx: Context): Int = when (theme(ctx)) {
        "dark" -> AppCompatDelegate.MODE_NIGHT_YES
        "auto" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else   -> AppCompatDelegate.MODE_NIGHT_NO
    }
}
