/*
 * Keeps the user's personalization (vibration level and sound per event, large text, seen
 * messages, and an active event with its own adjustments) as one JSON object cached in memory and
 * stored as a string in SharedPreferences. Readers call asigura first, so the object is loaded
 * lazily once. While TemeEveniment reports an active theme, values under eveniment.ajustari take
 * precedence over the personal ones. Each setter changes the cache, saves it locally, then sends a
 * small patch to the server on a background thread and ignores failures, while sincronizeaza
 * replaces the whole cache with the server's copy.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.content.SharedPreferences
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// Personalizarea utilizatorului: nivelul vibrațiilor, sunetele pe evenimente,
// textul mare și evenimentele tematice cu ajustările lor.
//
// Valorile sunt ținute în SharedPreferences și sincronizate cu serverul
// (citite prin Api.prefGet, trimise prin Api.prefSet).
object Personal {
    private const val PREF = "personal"
    private const val DATE_KEY = "date"
    /**
     * Null until the first load; volatile because sincronizeaza replaces it from a worker thread
     * while other threads read it.
     */
    @Volatile private var settings: JSONObject? = null

    // Nivelele de vibrație: (cheie, etichetă).
    val VIBRATII = listOf(
        "oprita" to "Oprită",
        "scurta" to "Scurtă",
        "normala" to "Normală",
        "lunga" to "Lungă",
    )

    // Evenimentele pentru care se poate schimba sunetul/vibrația: cheia folosită
    // în preferințe și eticheta afișată.
    val EVENIMENTE = listOf(
        "ok" to "Reușit",
        "scan" to "Colet scanat",
        "batch-scan" to "Scanare în lot",
        "pick" to "Comandă pregătită",
        "batch" to "Lot întreg marcat",
        "shelf-put" to "Pus pe raft",
        "shelf-take" to "Luat de pe raft",
        "retur" to "Retur",
        "warn" to "Avertisment",
        "deja" to "Deja pregătită",
        "plecat" to "A plecat deja",
        "error" to "Eroare",
        "negasit" to "Cod negăsit",
    ).map { (cheie, eticheta) -> Eveniment(cheie, eticheta) }

    data class Eveniment(val cheie: String, val eticheta: String)

    private fun sharedPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Loads only once per process, and later changes in SharedPreferences are not reread. A
     * missing key reads as "{}", and any parse error gives an empty object, so settings is
     * non-null after this call.
     */
    private fun asigura(ctx: Context) {
        if (settings != null) return
        settings = try {
            JSONObject(sharedPrefs(ctx).getString(DATE_KEY, "{}") ?: "{}")
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    /**
     * Writes the whole object, not a diff; apply() stores it asynchronously, so the caller does
     * not wait on disk.
     */
    private fun pastreaza(ctx: Context) {
        val obiect = settings ?: JSONObject().also { settings = it }
        sharedPrefs(ctx).edit().putString(DATE_KEY, obiect.toString()).apply()
    }

    /**
     * Returns the stored event object (id, sunete flag, ajustari), or null when the user has not
     * entered one.
     */
    fun eveniment(ctx: Context): JSONObject? {
        asigura(ctx)
        return settings?.optJSONObject("eveniment")
    }

    // Ajustările evenimentului, doar cât timp o temă de eveniment este activă.
    private fun aj(ctx: Context): JSONObject? =
        if (TemeEveniment.activa(ctx) != null) eveniment(ctx)?.optJSONObject("ajustari") else null

    // Ajustarea evenimentului activ are prioritate față de alegerea personală;
    // implicit „normala”.
    fun vibratie(ctx: Context, ev: String?): String {
        asigura(ctx)
        if (ev == null) return "normala"
        // optString gives "" for a missing key, so the blank check is what lets a missing
        // adjustment fall through to the personal choice.
        val dinEveniment = aj(ctx)?.optJSONObject("vibratie")?.optString(ev)
        if (!dinEveniment.isNullOrBlank()) return dinEveniment
        // Blank or missing values fall back to normala, which msVibratie maps to the base
        // duration. For a base of 100 ms, scurta gives 50 and lunga 250; for a base of 40, scurta
        // is raised to 25; for a base of 400, lunga is capped at 700.
        return settings?.optJSONObject("vibratie")?.optString(ev).takeUnless { it.isNullOrBlank() } ?: "normala"
    }

    // Durata vibrației în milisecunde după nivelul ales de utilizator.
    fun msVibratie(ctx: Context, ev: String?, baza: Long): Long = when (vibratie(ctx, ev)) {
        "oprita" -> 0L
        "scurta" -> maxOf(25L, baza / 2)
        "lunga" -> minOf(700L, baza * 5 / 2)
        else -> baza
    }

    // Sunetul unui eveniment: întâi ajustarea evenimentului activ, apoi sunetul
    // temei (dacă evenimentul are sunete), apoi alegerea personală din bibliotecă.
    fun sunet(ctx: Context, ev: String?): String? {
        asigura(ctx)
        if (ev == null) return null
        // Only values with the lib: prefix count, here and in the personal fallback, so an empty
        // string or any other value ends as null, meaning no custom sound.
        aj(ctx)?.optJSONObject("sunete")?.optString(ev)
            ?.takeIf { it.startsWith("lib:") }?.let { return it }
        // The theme sound applies only when an event theme is active, the event was entered with
        // sunete true and the theme has a sound for this key; the result is then tema:<ev> rather
        // than a library id.
        if (aj(ctx) != null && eveniment(ctx)?.optBoolean("sunete") == true && TemeEveniment.areSunet(ctx, ev)) {
            return "tema:$ev"
        }
        return settings?.optJSONObject("sunete")?.optString(ev)
            ?.takeIf { it.startsWith("lib:") }
    }

    fun textMare(ctx: Context): Boolean {
        asigura(ctx)
        val ajustari = aj(ctx)
        // has() is checked rather than the value, so an explicit false in the adjustments
        // overrides a personal true.
        if (ajustari != null && ajustari.has("text_mare")) return ajustari.optBoolean("text_mare")
        return settings?.optBoolean("text_mare", false) ?: false
    }

    fun vazut(ctx: Context, mesaj: String): Boolean {
        asigura(ctx)
        // Linear search; returns false when no message has been marked yet.
        val arr = settings?.optJSONArray("vazute") ?: return false
        for (i in 0 until arr.length()) {
            if (arr.optString(i) == mesaj) return true
        }
        return false
    }

    // Aduce preferințele de pe server într-un fir separat; `gata` se apelează la final.
    fun sincronizeaza(ctx: Context, gata: (() -> Unit)? = null) {
        thread {
            try {
                val o = Api.prefGet(ctx).optJSONObject("preferinte")
                if (o != null) {
                    // The server object replaces the cache wholesale, so local edits the server
                    // has not yet stored are overwritten.
                    settings = o
                    pastreaza(ctx)
                    val accent = o.optString("accent").takeIf { it.isNotBlank() }
                    val mod = Prefs.modLocal(o.optString("mod").takeIf { it.isNotBlank() })
                    accent?.let { Prefs.setAccentMeu(ctx, it) }
                    mod?.let { Prefs.setThemeMeu(ctx, it) }
                    // Dacă serverul nu are accentul sau modul, îi trimitem alegerile locale.
                    if (accent == null || mod == null) {
                        runCatching {
                            Api.prefSet(ctx, JSONObject()
                                .put("accent", Prefs.accentMeu(ctx))
                                .put("mod", Prefs.modServer(Prefs.themeMeu(ctx))))
                        }
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Runs on the worker thread whether the fetch succeeded, returned nothing or
                // threw, so a callback that touches views must switch threads itself.
                gata?.invoke()
            }
        }
    }

    /**
     * Shared write path: the lambda mutates the cache, which is created if absent, the result is
     * saved, then the patch is sent in a new thread. If sending fails, the local change stays.
     */
    private fun schimba(ctx: Context, patch: JSONObject, local: (JSONObject) -> Unit) {
        asigura(ctx)
        local(settings ?: JSONObject().also { settings = it })
        pastreaza(ctx)
        thread {
            runCatching { Api.prefSet(ctx, patch) }
        }
    }

    // Vibrația unui eveniment.
    fun setVibratie(ctx: Context, ev: String, v: String) {
        // While an event theme is active, the choice goes into the event's adjustments instead of
        // the personal map.
        if (aj(ctx) != null) return ajusteazaEveniment(ctx) {
            val map = it.optJSONObject("vibratie") ?: JSONObject().also { copy -> it.put("vibratie", copy) }
            map.put(ev, v)
        }
        schimba(ctx, JSONObject().put("vibratie", JSONObject().put(ev, v))) {
            val map = it.optJSONObject("vibratie") ?: JSONObject().also { copy -> it.put("vibratie", copy) }
            // normala is already the default in vibratie, so locally the key is removed rather
            // than stored, while the patch still carries the value.
            if (v == "normala") map.remove(ev) else map.put(ev, v)
        }
    }

    // Sunetul unui eveniment (gol = se șterge alegerea).
    fun setSunet(ctx: Context, ev: String, lib: String) {
        if (aj(ctx) != null) return ajusteazaEveniment(ctx) {
            val map = it.optJSONObject("sunete") ?: JSONObject().also { copy -> it.put("sunete", copy) }
            if (lib.isBlank()) map.remove(ev) else map.put(ev, lib)
        }
        schimba(ctx, JSONObject().put("sunete", JSONObject().put(ev, lib))) {
            val map = it.optJSONObject("sunete") ?: JSONObject().also { copy -> it.put("sunete", copy) }
            if (lib.isBlank()) map.remove(ev) else map.put(ev, lib)
        }
    }

    fun setTextMare(ctx: Context, v: Boolean) {
        if (aj(ctx) != null) return ajusteazaEveniment(ctx) { it.put("text_mare", v) }
        schimba(ctx, JSONObject().put("text_mare", v)) { it.put("text_mare", v) }
    }

    fun setTemaMea(ctx: Context, cheie: String, valoare: String) {
        schimba(ctx, JSONObject().put(cheie, valoare)) { it.put(cheie, valoare) }
    }

    // Intră în evenimentul `id`, pornind cu ajustări goale.
    fun intraInEveniment(ctx: Context, id: String, sunete: Boolean) {
        // Replaces any previous event object, so adjustments from an earlier event are discarded.
        val valoare = JSONObject().put("id", id).put("sunete", sunete).put("ajustari", JSONObject())
        schimba(ctx, JSONObject().put("eveniment", valoare)) { it.put("eveniment", valoare) }
    }

    fun iesiDinEveniment(ctx: Context) {
        asigura(ctx)
        if (settings?.has("eveniment") != true) return
        // Locally the key is removed, while the server receives an explicit JSON null for it.
        schimba(ctx, JSONObject().put("eveniment", JSONObject.NULL)) { it.remove("eveniment") }
    }

    fun ajusteazaEveniment(ctx: Context, f: (JSONObject) -> Unit) {
        asigura(ctx)
        // Does nothing when no event is stored.
        val eveniment = settings?.optJSONObject("eveniment") ?: return
        f(eveniment.optJSONObject("ajustari") ?: JSONObject().also { eveniment.put("ajustari", it) })
        pastreaza(ctx)
        // Copied via toString on the calling thread, so the background send sees a snapshot even
        // if the cache changes meanwhile. The server gets the whole event object, not only the
        // changed adjustment.
        val patch = JSONObject(eveniment.toString())
        thread {
            runCatching { Api.prefSet(ctx, JSONObject().put("eveniment", patch)) }
        }
    }

    fun marcheazaVazut(ctx: Context, mesaj: String) {
        schimba(ctx, JSONObject().put("vazute", JSONArray().put(mesaj))) {
            // Locally the message is appended without a duplicate check, while the patch carries
            // only this one message.
            val arr = it.optJSONArray("vazute") ?: JSONArray().also { copy -> it.put("vazute", copy) }
            arr.put(mesaj)
        }
    }
}
