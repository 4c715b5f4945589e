package ro.norleza.awbscanner

import android.content.Context
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * Stațiile pe care curierul are voie să tipărească. Lista vine din /can
 * (print_statii); tipărirea e activă doar pe o stație curentă din listă.
 */
object PrintStatie {

    /**
     * 0 means never loaded, so the first refresh always runs.
     */
    @Volatile private var incarcatLa = 0L

    /** Copiază print_statii din răspunsul /can. */
    fun dinRaspuns(ctx: Context, can: JSONObject) {
        if (!can.has("print_statii")) return
        // A present key that is not an array is stored as "[]", which clears the list. An absent
        // key leaves the stored list as it is.
        Prefs.setPrintStatii(ctx, can.optJSONArray("print_statii")?.toString() ?: "[]")
        incarcatLa = System.currentTimeMillis()
    }

    /** Re-cere /can în fundal, cel mult o dată pe minut și doar cu token. */
    fun reimprospateaza(ctx: Context) {
        if (Prefs.token(ctx) == null) return
        if (System.currentTimeMillis() - incarcatLa < 60_000) return
        // Stamped before the request starts, so calls within the next minute, or after a failed
        // request, start no second request.
        incarcatLa = System.currentTimeMillis()
        val app = ctx.applicationContext
        thread {
            runCatching { Api.can(app) }.onSuccess { Statia.dinRaspuns(app, it) }
        }
    }

    fun statii(ctx: Context): List<String> {
        val s = Prefs.printStatii(ctx) ?: return emptyList()
        return runCatching {
            // Unparseable text gives an empty list; entries are trimmed and blank ones dropped.
            val a = org.json.JSONArray(s)
            (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    /** Stația curentă, dacă e printre cele cu drept de tipărire; altfel null. */
    fun statie(ctx: Context): String? {
        val s = Statia.curenta(ctx) ?: return null
        // Exact, case-sensitive match against the trimmed list.
        return if (s in statii(ctx)) s else null
    }

    fun activ(ctx: Context): Boolean = statie(ctx) != null
}
