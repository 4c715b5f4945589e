package ro.norleza.awbscanner

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioAttributes
import android.media.SoundPool
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Teme de eveniment — catalogul, fișierele lor de pe telefon, poarta pe dată,
 * aplicarea culorilor și a sunetelor.
 *
 * O temă apare DOAR dacă perioada ei a început și toate fișierele ei sunt pe disc.
 */
object TemeEveniment {

    data class Tema(val id: String, val nume: String,
                    val deLa: String, val panaLa: String,            // AAAA-LL-ZZ, reper local
                    val baza: String,                                 // accentul implicit al temei
                    val culori: JSONObject, val decor: JSONObject,
                    val sunete: JSONObject, val areSunete: Boolean,
                    val fisiere: JSONObject,                          // rel → sha256
                    val url: String, val sezon: String)

    private const val PREF = "teme"
    private const val K_CATALOG = "catalog"
    private const val K_PROASPAT = "catalog_la"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun dir(ctx: Context, id: String) = File(ctx.filesDir, "teme/$id")

    /** Fișierul rel din dosarul temei; null dacă ar ieși din dosarul temei. */
    private fun fisier(ctx: Context, id: String, rel: String): File? = runCatching {
        // Both paths are canonical, so ".." segments and symlinks are resolved before the prefix
        // checks.
        val teme = File(ctx.filesDir, "teme").canonicalFile
        val d = File(teme, id).canonicalFile
        val f = File(d, rel).canonicalFile
        f.takeIf {
            // Requiring a separator after the prefix rejects the folder itself, so an empty id or
            // an empty rel yields null, as does a sibling folder whose name merely starts the
            // same.
            d.path.startsWith(teme.path + File.separator) &&
                it.path.startsWith(d.path + File.separator)
        }
    }.getOrNull()

    private fun parse(j: JSONObject) = Tema(
        id = j.optString("id"), nume = j.optString("nume"),
        deLa = j.optString("de_la"), panaLa = j.optString("pana_la"),
        baza = j.optString("baza"),
        culori = j.optJSONObject("culori") ?: JSONObject(),
        decor = j.optJSONObject("decor") ?: JSONObject(),
        sunete = j.optJSONObject("sunete") ?: JSONObject(),
        areSunete = j.optBoolean("are_sunete"),
        fisiere = j.optJSONObject("fisiere") ?: JSONObject(),
        url = j.optString("url"), sezon = j.optString("sezon"))

    /** Catalogul, cum l-a întors serverul ultima dată. */
    @Volatile private var catalog: List<Tema>? = null

    fun lista(ctx: Context): List<Tema> = catalog ?: run {
        // Unreadable stored JSON gives an empty list, and entries that are not objects are
        // skipped. The result is cached until a sync replaces it.
        val arr = runCatching { JSONArray(prefs(ctx).getString(K_CATALOG, "[]")) }.getOrNull() ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parse) }
            .also { catalog = it }
    }

    /** Perioada din catalog e reper LOCAL, comparată ca text AAAA-LL-ZZ. */
    private fun inPerioada(t: Tema): Boolean {
        val azi = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        // Zero-padded yyyy-MM-dd text sorts like the dates themselves, and Locale.ROOT keeps the
        // digits ASCII. An empty panaLa never matches; an empty deLa never blocks.
        return t.deLa <= azi && azi <= t.panaLa
    }

    /**
     * Temele GATA: perioada a început ȘI fiecare fișier pe care îl anunță chiar e pe disc.
     */
    fun disponibile(ctx: Context): List<Tema> =
        lista(ctx).filter { inPerioada(it) && complet(ctx, it) }

    private fun complet(ctx: Context, t: Tema): Boolean {
        val d = dir(ctx, t.id)
        // Only presence is checked, not the fingerprint. A theme that lists no files counts as
        // complete.
        return t.fisiere.keys().asSequence().all { File(d, it).isFile }
    }

    /** Tema AFIȘATĂ azi pe acest dispozitiv: alegerea salvată + poarta + fișierele întregi.
     *  Memoizat pe (alegere, identitatea catalogului, ora curentă). */
    @Volatile private var memo: Pair<String, Tema?>? = null

    fun activa(ctx: Context): Tema? {
        val eve = Personal.eveniment(ctx) ?: return null
        val id = eve.optString("id").takeIf { it.isNotBlank() } ?: return null
        // identityHashCode: catalog nou (parse din disc sau sync proaspăt) → obiect
        // nou → memo invalidat.
        val cheie = "$id|${System.identityHashCode(lista(ctx))}|${System.currentTimeMillis() / 3_600_000}"
        // The key's last part counts whole hours since the epoch, so the date gate and the file
        // check rerun at least hourly. A null result is cached as well.
        val m = memo
        if (m != null && m.first == cheie) return m.second
        return disponibile(ctx).firstOrNull { it.id == id }.also { memo = cheie to it }
    }

    // ── Ajustările de pe eveniment (Personal.eveniment → ajustari) ───
    // Fără temă activă, ajustările n-au efect.

    private fun ajustari(ctx: Context): JSONObject? =
        activa(ctx)?.let { Personal.eveniment(ctx)?.optJSONObject("ajustari") }

    /** ID activ de accent: ajustarea, altfel tema. Null = fără temă azi. */
    fun accentEfectiv(ctx: Context): String? = activa(ctx)?.let {
        ajustari(ctx)?.optString("accent")?.takeIf(String::isNotBlank) ?: it.baza
    }

    /** Modul cerut prin ajustare, trecut prin Prefs.modLocal. */
    fun modAjustat(ctx: Context): String? =
        Prefs.modLocal(ajustari(ctx)?.optString("mod")?.takeIf(String::isNotBlank))

    /** Culorile temei se aplică doar dacă nu e ales un accent prin ajustare. */
    fun culoriActive(ctx: Context): Boolean =
        activa(ctx) != null && ajustari(ctx)?.optString("accent").isNullOrBlank()

    /** Culoarea din temă pentru atribut, pe varianta luminos/întunecat.
     *  Null dacă lipsește sau nu se poate citi. */
    fun culoare(ctx: Context, atribut: String, noapte: Boolean): Int? {
        val variant = activa(ctx)?.culori
            ?.optJSONObject(if (noapte) "intunecat" else "luminos") ?: return null
        // parseColor throws on an empty or malformed value, which becomes null here.
        return runCatching { Color.parseColor(variant.optString(atribut)) }.getOrNull()
    }

    /** Ajustarea → Personal.ajusteazaEveniment: doar dacă există temă activă. */
    fun ajusteaza(ctx: Context, cheie: String, valoare: Any): Boolean {
        // Without an active theme nothing is written and false is returned.
        activa(ctx) ?: return false
        Personal.ajusteazaEveniment(ctx) { it.put(cheie, valoare) }
        return true
    }

    // ── Sunetele: un SoundPool comun, redarea doar după încărcare completă ─
    private val pool: SoundPool by lazy {
        // Status 0 in the load listener means success, and only then is the id marked playable. At
        // most four streams play at once.
        SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build().also { p ->
                p.setOnLoadCompleteListener { _, id, st -> if (st == 0) sunetGata[id] = true }
            }
    }
    /**
     * Keyed by theme and file, so events that share a file share one loaded sound.
     */
    private val sunetIds = ConcurrentHashMap<String, Int>()      // temă/rel → id SoundPool
    internal val sunetGata = ConcurrentHashMap<Int, Boolean>()   // id → încărcat complet

    fun areSunet(ctx: Context, ev: String): Boolean =
        activa(ctx)?.sunete?.has(ev) ?: false

    fun canta(ctx: Context, ev: String): Boolean {
        val t = activa(ctx) ?: return false  // fără temă activă, sunetele tac
        val rel = t.sunete.optString(ev).takeIf { it.isNotBlank() } ?: return false
        val f = fisier(ctx, t.id, rel) ?: return false
        if (!f.isFile) return false
        val id = sunetIds.getOrPut("${t.id}/$rel") {
            // This return leaves canta, not only the lambda, so a failed load stores no id and a
            // later call tries again.
            runCatching { pool.load(f.path, 1) }.getOrNull() ?: return false
        }
        // The first call for a sound only starts loading and returns false. Playback works once
        // the load listener has marked the id.
        if (sunetGata[id] != true) return false
        return runCatching { pool.play(id, 1f, 1f, 1, 0, 1f) }.getOrDefault(0) != 0
    }

    /** Încarcă în avans sunetele temei. */
    fun incalzeste(ctx: Context, t: Tema) {
        for (ev in t.sunete.keys()) {
            val rel = t.sunete.optString(ev)
            val f = fisier(ctx, t.id, rel) ?: continue
            if (f.isFile && !sunetIds.containsKey("${t.id}/$rel"))
                runCatching { pool.load(f.path, 1) }.getOrNull()?.let { sunetIds["${t.id}/$rel"] = it }
        }
    }

    // ── Antetul decorat: se vopsește antetul existent ─────

    /** Vopsește antetele (view-urile cu tag "antet") cu gradientul temei și imaginea de decor. */
    fun picteazaAntete(act: Activity) {
        val t = activa(act) ?: return
        if (!culoriActive(act)) return
        val noapte = (act.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val top = culoare(act, "accentGradTop", noapte) ?: return
        val bot = culoare(act, "accentGradBot", noapte) ?: return
        // A missing decor key gives an empty rel, for which fisier returns null, so only the
        // gradient is used.
        val decor = fisier(act, t.id, t.decor.optString(if (noapte) "intunecat" else "luminos"))
        val radacina = act.findViewById<ViewGroup>(android.R.id.content) ?: return
        for (antet in gaseste(radacina)) {
            val drawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(top, bot))
            val img = if (decor != null && decor.isFile) BitmapFactory.decodeFile(decor.path) else null
            antet.background = if (img == null) drawable else {
                val d = act.resources.displayMetrics.density
                val imagine = BitmapDrawable(act.resources, img)
                imagine.gravity = Gravity.FILL
                // Layer 1, the decor image, is drawn over the gradient, and the setLayer calls
                // below target it.
                val strat = LayerDrawable(arrayOf<Drawable>(drawable, imagine))
                // Sizes are in dp, scaled by density. At density 2 the default 150×66 dp becomes
                // 300×132 px, and the end inset becomes 88 px.
                strat.setLayerSize(1, (t.decor.optInt("latime_dp", 150) * d).toInt(),
                    (t.decor.optInt("inaltime_dp", 66) * d).toInt())
                strat.setLayerGravity(1, Gravity.END or Gravity.BOTTOM)
                strat.setLayerInsetEnd(1, (44 * d).toInt())
                strat
            }
            act.window?.statusBarColor = top
        }
    }

    private fun gaseste(v: View): List<View> = when {
        // The search stops at a tagged view and does not look inside it.
        v.tag == "antet" -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { gaseste(v.getChildAt(it)) }
        else -> emptyList()
    }

    // ── Sincronizarea: catalog → fișiere → temă activă ────────────────────

    /**
     * Tot schimbul cu serverul, pe un thread de fundal. Un eșec oriunde rămâne tăcut;
     * gata se apelează oricum.
     */
    fun sincronizeaza(ctx: Context, gata: (() -> Unit)? = null) {
        thread {
            runCatching {
                val baza = Prefs.baseUrl(ctx) ?: return@runCatching
                val tok = Prefs.token(ctx) ?: return@runCatching
                val raspuns = get("$baza/api/scan-teme", tok) ?: return@runCatching
                // A missing "teme" array saves an empty catalog, which also ends any chosen event.
                val arr = JSONObject(String(raspuns)).optJSONArray("teme") ?: JSONArray()
                val noi = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::parse) }
                // Files are fetched before the catalog is saved. disponibile still hides a theme
                // until every listed file is present.
                noi.forEach { descarca(ctx, baza, tok, it) }
                prefs(ctx).edit().putString(K_CATALOG, arr.toString())
                    .putLong(K_PROASPAT, System.currentTimeMillis()).apply()
                // A new list object changes the identity hash in activa's key. memo is also
                // cleared directly.
                catalog = noi
                memo = null                 // tema activă poate s-a schimbat
                activa(ctx)?.let { incalzeste(ctx, it) }
                // Dacă evenimentul ales nu mai e în catalog sau în perioadă, se iese din el.
                val id = Personal.eveniment(ctx)?.optString("id")?.takeIf(String::isNotBlank)
                // Only the period is checked here, so a chosen event whose files are still missing
                // is kept.
                if (id != null && noi.none { it.id == id && inPerioada(it) })
                    Personal.iesiDinEveniment(ctx)
            }
            // Runs on the background thread, after success, failure or an early return alike.
            gata?.invoke()
        }
    }

    /** Umple dosarul temei: tot ce-i lipsă sau nu se potrivește cu amprenta. */
    private fun descarca(ctx: Context, baza: String, tok: String, t: Tema) {
        for (rel in t.fisiere.keys()) {
            val f = fisier(ctx, t.id, rel) ?: continue
            val amprenta = t.fisiere.optString(rel)
            if (f.isFile && amprenta(f.readBytes()) == amprenta) continue
            // No separator is inserted, so t.url must end where rel begins.
            val bytes = get("$baza${t.url}$rel", tok) ?: continue
            // A mismatching download is dropped, and any existing file stays untouched.
            if (amprenta(bytes) != amprenta) continue   // fișier stricat: nu se scrie
            f.parentFile?.mkdirs()
            f.writeBytes(bytes)
        }
    }

    /**
     * Keeps the first 16 hex digits, i.e. 8 of the 32 digest bytes. Catalog fingerprints must use
     * this same lowercase 16-character form, or every file is re-downloaded and then dropped.
     */
    private fun amprenta(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b)
            .joinToString("") { "%02x".format(it) }.take(16)

    private fun get(url: String, tok: String): ByteArray? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("Authorization", "Bearer $tok")
        // Any status other than 200, and any exception, gives null.
        try { if (c.responseCode == 200) c.inputStream.readBytes() else null } finally { c.disconnect() }
    }.getOrNull()
}
