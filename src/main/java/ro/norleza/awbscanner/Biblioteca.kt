package ro.norleza.awbscanner

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.RawRes
import java.util.concurrent.ConcurrentHashMap

/**
 * Biblioteca de sunete incorporate, redate prin SoundPool
 * (AudioAttributes.USAGE_ALARM).
 *
 * Identificatorul unui sunet e prefixat "lib:".
 */
object Biblioteca {

    data class Sunet(val nume: String, val eticheta: String, @RawRes val res: Int)

    val TOATE = listOf(
        Sunet("clinchet",   "Clinchet",      R.raw.lib_clinchet),
        Sunet("bip-sus",    "Bip urcător",   R.raw.lib_bip_sus),
        Sunet("marimba-do", "Marimbă (do)",  R.raw.lib_marimba_do),
        Sunet("marimba-mi", "Marimbă (mi)",  R.raw.lib_marimba_mi),
        Sunet("pop",        "Pop",           R.raw.lib_pop),
        Sunet("moneda",     "Monedă",        R.raw.lib_moneda),
        Sunet("xilofon",    "Xilofon",       R.raw.lib_xilofon),
        Sunet("harpa",      "Harpă",         R.raw.lib_harpa),
        Sunet("lemn",       "Lemn",          R.raw.lib_lemn),
        Sunet("clopotel",   "Clopoțel",      R.raw.lib_clopotel),
        Sunet("ciripit",    "Ciripit",       R.raw.lib_ciripit),
        Sunet("blip",       "Blip",          R.raw.lib_blip),
        Sunet("bula",       "Bulă",          R.raw.lib_bula),
        Sunet("tic",        "Tic",           R.raw.lib_tic),
        Sunet("arpegiu",    "Arpegiu",       R.raw.lib_arpegiu),
        Sunet("glas",       "Pahar",         R.raw.lib_glas)
    )

    /**
     * Lookup by nume; canta() returns false for any key that is not in this map.
     */
    private val dupaNume = TOATE.associateBy { it.nume }

    /**
     * Created on first use. At most 4 sounds play at once, so SoundPool stops one to start a
     * fifth.
     */
    private val pool: SoundPool by lazy {
        SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
            .also {
                // Loading is asynchronous, and this callback is the only place a sample id becomes
                // playable.
                it.setOnLoadCompleteListener { _, idSunet, status ->
                    // Incarcare esuata = nu marcam gata, ca canta() sa nu redea un id stricat.
                    if (status == 0) gata[idSunet] = true
                }
            }
    }

    /**
     * Maps a name to its SoundPool sample id. A failed load is never stored, so that name is
     * retried on the next warm-up.
     */
    private val iduri = ConcurrentHashMap<String, Int>()
    private val gata = ConcurrentHashMap<Int, Boolean>()

    /** Eticheta lizibila pentru un identificator, sau null daca nu exista. */
    fun eticheta(lib: String?): String? {
        // The prefix is optional: "clinchet" and "lib:clinchet" resolve to the same sound.
        val cheie = lib?.removePrefix("lib:") ?: return null
        return dupaNume[cheie]?.eticheta
    }

    /**
     * Pregateste poolul ca prima nota sa nu astepte decodarea.
     */
    fun incalzeste(ctx: Context) {
        val app = ctx.applicationContext
        for (s in TOATE) {
            // Sounds already requested are not loaded twice, so repeated calls are cheap.
            if (iduri.containsKey(s.nume)) continue
            val id = runCatching { pool.load(app, s.res, 1) }.getOrNull() ?: continue
            if (id > 0) iduri[s.nume] = id
        }
    }

    /**
     * Canta un sunet din biblioteca. false = nu era gata (sunet necunoscut sau
     * poolul n-a terminat decodarea).
     */
    fun canta(ctx: Context, lib: String?): Boolean {
        val cheie = lib?.removePrefix("lib:") ?: return false
        if (dupaNume[cheie] == null) return false
        // Poolul se ceruse abia acum: se incalzeste, dar nota curenta nu mai asteapta.
        if (!iduri.containsKey(cheie)) incalzeste(ctx)
        val id = iduri[cheie] ?: return false
        if (gata[id] != true) return false
        // play() returns 0 when it could not start a stream.
        return runCatching { pool.play(id, 1f, 1f, 1, 0, 1f) != 0 }.getOrDefault(false)
    }
}
