package ro.norleza.awbscanner

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sunete scurte per cheie: descărcare silențioasă de pe server, cache local,
 * redare din SoundPool fără rețea.
 *
 *  - sunetele sunt MP3 mici → se încarcă în RAM (SoundPool); cele existente
 *    local sunt pre-încălzite la pornire.
 *  - cheile marcate "mut" pe server nu cântă; dau doar o vibrație scurtă.
 *  - amprenta fiecărui sunet vine din /api/sounds; la schimbare se
 *    re-descarcă din /api/sound/{cheie}.mp3.
 */
object Sunete {

    private const val PREF = "sunete"
    private const val TTL_MS = 5 * 60_000L

    @Volatile private var inSincronizare = false
    @Volatile private var ultimulSync = 0L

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
            .also { p ->
                p.setOnLoadCompleteListener { _, id, status ->
                    if (status == 0) gata[id] = true
                }
            }
    }
    /** cheie → id SoundPool */
    private val incarcate = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /** id SoundPool → terminat load */
    private val gata = java.util.concurrent.ConcurrentHashMap<Int, Boolean>()
    /** stări mute curente (cheile marcate mut pe server) */
    @Volatile private var mute: Set<String> = emptySet()

    private fun vibratieScurta(ctx: Context) = runCatching { Feedback.doarVibra(ctx, 40) }

    private fun dir(ctx: Context) = File(ctx.filesDir, "sunete").apply { mkdirs() }

    /** Fișierul `nume` din directorul de sunete, sau null dacă ar ieși din el. */
    private fun fisierSunet(ctx: Context, nume: String): File? = runCatching {
        val baza = dir(ctx).canonicalFile
        // Appending the separator rejects the base directory itself and sibling directories whose
        // names merely start with it, such as "sunete2", as well as keys that climb out with "..".
        File(baza, nume).canonicalFile.takeIf { it.path.startsWith(baza.path + File.separator) }
    }.getOrNull()
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** La pornirea activității: preîncarcă în RAM sunetele locale, pornește sync. */
    fun porneste(ctx: Context) {
        // Restoring the last known mute set keeps muted keys silent before any sync and while
        // offline.
        mute = prefs(ctx).getStringSet("_mute", emptySet()) ?: emptySet()
        // incarcă doar cele care există local; restul la play (lazy)
        incalzeste(ctx)
        sincronizeaza(ctx)
    }

    /**
     * Întoarce un id SoundPool LOAD-AT pentru cheie (din RAM dacă există,
     * altfel load-on-demand), sau null dacă nu există sunet local.
     */
    private fun idPentru(ctx: Context, cheie: String): Int? {
        incarcate[cheie]?.let { return it }
        val f = fisierSunet(ctx, "$cheie.mp3") ?: return null
        if (!f.exists() || f.length() <= 0) return null
        val id = runCatching { pool.load(f.absolutePath, 1) }.getOrNull() ?: return null
        // An id of 0 is not cached, so the next call tries the load again.
        if (id > 0) incarcate[cheie] = id
        return id
    }

    private fun incalzeste(ctx: Context) {
        dir(ctx).listFiles()?.forEach {
            val c = it.name
            if (c.endsWith(".mp3") && it.length() > 0) idPentru(ctx, c.removeSuffix(".mp3"))
        }
    }

    /**
     * Cântă cheia. Întoarce true dacă a redat ceva.
     * Cheie mută → true, doar cu vibrație scurtă.
     */
    fun canta(ctx: Context, cheie: String?): Boolean {
        val c = cheie?.trim().orEmpty()
        if (c.isEmpty()) return false
        if (c in mute) {
            // mut: nu spune nimic; vibrația scurtă confirmă fără sunet
            vibratieScurta(ctx)
            return true
        }
        val id = idPentru(ctx, c) ?: return false
        // This flag is set only by the load-complete listener with status 0, so the first call
        // after a fresh load returns false instead of playing.
        if (gata[id] != true) return false   // încă se încarcă: tace decent
        // streamId 0 = redare eșuată
        return runCatching { pool.play(id, 1f, 1f, 1, 0, 1f) }.getOrDefault(0) != 0
    }

    // ---------------- sincronizare silențioasă --------------------------

    fun sincronizeaza(ctx: Context, fortat: Boolean = false) {
        val acum = System.currentTimeMillis()
        if (inSincronizare) return
        // TTL_MS is 300000 ms, which is 5 minutes. fortat bypasses only this check, not a sync
        // that is already running.
        if (!fortat && acum - ultimulSync < TTL_MS) return
        inSincronizare = true
        kotlin.concurrent.thread {
            try {
                val baza = Prefs.baseUrl(ctx) ?: return@thread
                val tok = Prefs.token(ctx) ?: return@thread
                val crt = org.json.JSONObject(citeste("$baza/api/sounds", tok))
                val arr = crt.optJSONArray("sunete") ?: return@thread
                val pref = prefs(ctx)
                val cuSunet = HashSet<String>()
                val nouMute = HashSet<String>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val cheie = o.optString("cheie").takeIf { it.isNotBlank() } ?: continue
                    if (o.optString("stare") == "mut") { nouMute += cheie; continue }
                    if (!o.optBoolean("are_sunet")) continue
                    cuSunet += cheie
                    val amp = o.optString("amprenta")
                    val tinta = fisierSunet(ctx, "$cheie.mp3") ?: continue
                    // A download is skipped only when the file exists and its stored fingerprint
                    // matches. A missing fingerprint always forces a download.
                    val gataLocal = tinta.exists() && pref.getString(cheie, null) == amp
                    if (gataLocal) continue
                    val audio = descarca(baza + "/api/sound/" + cheie + ".mp3", tok) ?: continue
                    val tmp = fisierSunet(ctx, "$cheie.mp3.nou") ?: continue
                    tmp.writeBytes(audio)
                    // Writing to ".nou" and then renaming means a partial download never replaces
                    // the current file. The fingerprint is stored only after the rename succeeds.
                    if (tmp.renameTo(tinta)) {
                        pref.edit().putString(cheie, amp).apply()
                        // The old sample is unloaded and its ready flag dropped, so canta stays
                        // silent until the new file has finished loading.
                        incarcate.remove(cheie)?.let { gata.remove(it); runCatching { pool.unload(it) } }
                        idPentru(ctx, cheie)          // reîncarcă în RAM
                    } else tmp.delete()
                }
                // curățare: orice MP3 local care nu mai are sunet pe server se șterge
                dir(ctx).listFiles()?.forEach {
                    val c = it.name.removeSuffix(".mp3")
                    // Files without the ".mp3" suffix, such as a leftover ".nou", are left in
                    // place.
                    if (!it.name.endsWith(".mp3")) return@forEach
                    // Muted keys never enter cuSunet, so their local files are deleted here too.
                    if (c !in cuSunet) {
                        it.delete()
                        incarcate.remove(c)?.let { id -> gata.remove(id); runCatching { pool.unload(id) } }
                        pref.edit().remove(c).apply()
                    }
                }
                // The mute set is replaced only after the full list has been processed. On any
                // exception the previous set stays.
                mute = nouMute
                pref.edit().putStringSet("_mute", nouMute).apply()
                // This is updated only on success, so after a failure the next call retries
                // without waiting for the TTL.
                ultimulSync = acum
            } catch (_: Exception) {
                // silențios
            } finally {
                inSincronizare = false
            }
        }
    }

    private fun conn(url: String, tok: String): HttpURLConnection {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("Authorization", "Bearer $tok")
        return c
    }

    private fun citeste(url: String, tok: String): String {
        val c = conn(url, tok)
        try {
            // A non-200 response here aborts the whole sync. descarca returns null instead, so one
            // failed file is only skipped.
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally { c.disconnect() }
    }

    private fun descarca(url: String, tok: String): ByteArray? {
        val c = conn(url, tok)
        try {
            if (c.responseCode != 200) return null
            return c.inputStream.readBytes()
        } finally { c.disconnect() }
    }
}
