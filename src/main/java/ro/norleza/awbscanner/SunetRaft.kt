/*
 * Keeps the shelf-request sound settings in a private preferences file and turns them into
 * something Android can play. The stored tone string feeds uriTon, numeTon and canal. canal hashes
 * it into a notification channel id, so each different choice gets its own channel carrying that
 * sound, and other channels with the same prefix are deleted. testeaza and opresteTest share the
 * one preview ringtone held in proba, so starting a preview always stops the previous one first.
 */
package ro.norleza.awbscanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Sunet local pentru cererile la raft.
 */
object SunetRaft {
    private const val FISIER = "alarma_raft_local"
    const val TON_RO_ALERT = "ro_alert"
    private const val K_TON = "ton"
    private const val K_PUTERNICA = "alarma_puternica"
    // Canal nou dacă tonul se schimbă (sunetul unui canal NU se mai schimbă).
    private const val PREFIX_CANAL = "alerta_raft_ton_"

    /**
     * The preview that is playing now, or null when none has started or after opresteTest.
     */
    private var proba: Ringtone? = null

    private val atrb: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FISIER, Context.MODE_PRIVATE)

    fun tonAles(ctx: Context): String = sp(ctx).getString(K_TON, "") ?: ""
    /**
     * This only writes the preference with apply(). A channel carrying the new sound appears the
     * next time canal is called.
     */
    fun seteazaTon(ctx: Context, ton: String) = sp(ctx).edit().putString(K_TON, ton).apply()
    fun puternica(ctx: Context): Boolean = sp(ctx).getBoolean(K_PUTERNICA, false)
    fun seteazaPuternica(ctx: Context, da: Boolean) =
        sp(ctx).edit().putBoolean(K_PUTERNICA, da).apply()

    // "" = ton implicit al telefonului; "ro_alert" = sunetul inclus; altfel URI-ul ales din telefon.
    fun uriTon(ctx: Context): Uri {
        val v = tonAles(ctx)
        if (v.isEmpty()) return Settings.System.DEFAULT_NOTIFICATION_URI
        if (v == TON_RO_ALERT) return Uri.parse("android.resource://${ctx.packageName}/${R.raw.ro_alert}")
        return Uri.parse(v)
    }

    fun numeTon(ctx: Context): String {
        val v = tonAles(ctx)
        if (v.isEmpty()) return "Tonul de notificare al telefonului"
        if (v == TON_RO_ALERT) return "RO-ALERT"
        // The title lookup may fail or return blank for a removed or unreadable URI, and both
        // cases fall back to a generic label.
        return runCatching { RingtoneManager.getRingtone(ctx, Uri.parse(v))?.getTitle(ctx) }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "Ton ales din telefon"
    }

    /**
     * ID-ul canalului: sunetul e fixat în canal la creare.
     * Schimbarea tonului înseamnă un canal NOU; cele vechi le ștergem
     * ca să nu mai apară fantome în setările sistemului.
     */
    fun canal(ctx: Context): String {
        // The same stored string always gives the same id. toHexString of a negative hash gives
        // eight digits, for example -1 becomes ffffffff.
        val id = PREFIX_CANAL + Integer.toHexString(tonAles(ctx).hashCode())
        // Before Android O there are no channels to create or delete, so the id is returned as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return id
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return id
        nm.notificationChannels.filter {
            it.id.startsWith(PREFIX_CANAL) && it.id != id
        }.forEach {
            runCatching { nm.deleteNotificationChannel(it.id) }
        }
        // An existing channel keeps its original sound, so the channel is only created when it is
        // missing.
        if (nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(
                NotificationChannel(id, "Cereri la raft", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Notificare când pickerul cere un parfum de la raft (tonul se alege din aplicație)"
                    setSound(uriTon(ctx), atrb)
                enableVibration(true)
                    // vizibilă complet pe ecranul blocat
                    lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                }
            )
        }
        return id
    }

    fun testeaza(ctx: Context) {
        // Stopping first keeps at most one preview alive and never loses the reference to one that
        // is still playing.
        opresteTest()
        runCatching {
            proba = RingtoneManager.getRingtone(ctx, uriTon(ctx))?.also {
                it.setAudioAttributes(atrb)
                it.play()
            }
        }
    }

    fun opresteTest() {
        runCatching { proba?.stop() }
        proba = null
    }
}
