package ro.norleza.awbscanner

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Feedback la scanare: sunet (personalizat sau sintetizat) + vibratie. Sunetul si vibratia
 *  se aleg pe lantul op → op2 → tip. */
object Feedback {
    private val handler = Handler(Looper.getMainLooper())

    /** Incearca un sunet personalizat (op → op2 → tip), apoi unul din Sunete; daca s-a cantat
     *  ceva, vibreaza si intoarce true — apelantul sare peste beep-ul standard.
     *  'tema:ID' => sunet din TemeEveniment. */
    private fun custom(ctx: Context, op: String?, op2: String?, tip: String, vibrateMs: Long): Boolean {
        // The first custom sound found wins: op, then op2, then tip.
        val cheie = Personal.sunet(ctx, op) ?: Personal.sunet(ctx, op2) ?: Personal.sunet(ctx, tip)
        val cantat = when {
            cheie == null -> false
            cheie.startsWith("tema:") -> TemeEveniment.canta(ctx, cheie.removePrefix("tema:"))
            else -> Biblioteca.canta(ctx, cheie)
        }
        // Sunete is tried only when nothing custom played, and it stops at the first one that
        // plays. Vibration happens here because the caller returns and skips play().
        if (cantat || Sunete.canta(ctx, op) || Sunete.canta(ctx, op2) || Sunete.canta(ctx, tip)) {
            vibra(ctx, vibrateMs); return true
        }
        return false
    }

    /** Durata vibratiei: prima dintre op/op2 cu vibratie diferita de "normala", altfel tip. */
    private fun ms(
        ctx: Context, op: String?, op2: String?, tip: String, baza: Long
    ): Long {
        // op or op2 decides only if its vibration is not "normala"; nulls are skipped; otherwise
        // tip decides.
        val cheie = listOf(op, op2).firstOrNull { it != null && Personal.vibratie(ctx, it) != "normala" } ?: tip
        return Personal.msVibratie(ctx, cheie, baza)
    }

    /** Scanare reusita (anunta si Avatar-ul). */
    fun ok(ctx: Context, op: String? = null, op2: String? = null) {
        // A failure in Avatar never blocks the sound or the vibration.
        runCatching { Avatar.laScanare(ctx, "ok", op) }
        val vibrateMs = ms(ctx, op, op2, "ok", 60L)
        if (custom(ctx, op, op2, "ok", vibrateMs)) return
        play(ctx, listOf(0L to ToneGenerator.TONE_PROP_BEEP), vibrateMs)
    }

    /** Avertizare: doua beep-uri scurte. */
    fun warn(ctx: Context, op: String? = null, op2: String? = null) {
        val vibrateMs = ms(ctx, op, op2, "warn", 40L)
        if (custom(ctx, op, op2, "warn", vibrateMs)) return
        // The second beep starts 220 ms after the first, so the two 150 ms tones don't overlap.
        play(ctx, listOf(0L to ToneGenerator.TONE_PROP_BEEP, 220L to ToneGenerator.TONE_PROP_BEEP), vibrateMs)
    }

    /** Eroare (anunta si Avatar-ul). */
    fun error(ctx: Context, op: String? = null, op2: String? = null) {
        runCatching { Avatar.laScanare(ctx, "error", op) }
        val vibrateMs = ms(ctx, op, op2, "error", 300L)
        if (custom(ctx, op, op2, "error", vibrateMs)) return
        play(ctx, listOf(0L to ToneGenerator.TONE_SUP_ERROR), vibrateMs)
    }

    private fun play(ctx: Context, tones: List<Pair<Long, Int>>, vibrateMs: Long) {
        runCatching {
            // If creating the generator fails, the sound is skipped but vibra below still runs.
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
            var last = 0L
            tones.forEach { (delayMs, toneType) ->
                last = delayMs
                handler.postDelayed({ runCatching { tg.startTone(toneType, 150) } }, delayMs)
            }
            // Release 600 ms after the start of the last tone in the list, well after its 150 ms
            // end; for warn that is 820 ms.
            handler.postDelayed({ runCatching { tg.release() } }, last + 600)
        }
        vibra(ctx, vibrateMs)
    }

    /** Doar vibratia, cu durata data. */
    fun doarVibra(ctx: Context, ms: Long) = vibra(ctx, ms)

    /** Mostra de vibratie pentru alegerea data, pornind de la durata `baza`. */
    fun mostraVibratie(ctx: Context, baza: Long, alegere: String) {
        // E.g. baza 60: lunga 150, scurta 30. Baza 300: lunga is capped at 700 (750). Baza 40:
        // scurta is floored at 25.
        val durata = when (alegere) {
            "lunga" -> minOf(700L, baza * 5 / 2)
            "scurta" -> maxOf(25L, baza / 2)
            "oprita" -> 0L
            else -> baza
        }
        vibra(ctx, durata)
    }

    private fun vibra(ctx: Context, vibrateMs: Long) {
        // Zero or a negative value, e.g. "oprita", means no vibration.
        if (vibrateMs <= 0) return
        runCatching {
            // VibratorManager exists only from API 31; VibrationEffect (below) exists from API 26.
            val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createOneShot(vibrateMs, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(vibrateMs)
            }
        }
    }
}
