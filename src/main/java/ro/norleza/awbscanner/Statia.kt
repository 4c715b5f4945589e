package ro.norleza.awbscanner

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread

/**
 * Statia (depozitul) pe ACEST telefon: lista statiilor permise si statia aleasa.
 */
object Statia {

    val TOATE = listOf("Bartolomeu", "Uzina 2", "Teliu", "Parfumuri")
    // Statiile pe RETUR DIRECT. Implicit: doar Uzina 2; suprascris din setari ("retur_direct_statii").
    val RETUR_DIRECT: Set<String> = setOf("Uzina 2")

    /** Statiile pe retur-direct EFECTIVE: override din setari, altfel implicitul. */
    fun returDirectStatii(ctx: android.content.Context): Set<String> {
        // No saved override gives the default set, and unreadable JSON falls back to it too; a
        // valid empty array gives an empty set, meaning no station is on direct return.
        val raw = Prefs.returDirectStatii(ctx) ?: return RETUR_DIRECT
        return runCatching {
            val a = org.json.JSONArray(raw)
            (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotBlank() }.toSet()
        }.getOrDefault(RETUR_DIRECT)
    }

    fun dinSetari(ctx: android.content.Context, st: org.json.JSONObject) {
        // A missing key keeps the saved override, but an empty array is saved and so clears it.
        val a = st.optJSONArray("retur_direct_statii") ?: return
        Prefs.setReturDirectStatii(ctx, a.toString())
    }

    @Volatile private var incarcatLa = 0L
    @Volatile var intrebat = false
    /**
     * Resetting to 0 makes the next incarca reload at once, regardless of the 5-minute window.
     */
    fun uita() { incarcatLa = 0L }

    /** Salveaza statiile permise din raspuns si marcheaza momentul incarcarii. */
    fun dinRaspuns(ctx: android.content.Context, can: org.json.JSONObject) {
        // A missing or empty "stations" array clears the saved list, so permise falls back to
        // TOATE.
        Prefs.setStatiiPermise(ctx, can.optJSONArray("stations")?.takeIf { it.length() > 0 }?.toString())
        PrintStatie.dinRaspuns(ctx, can)
        incarcatLa = System.currentTimeMillis()
    }
    fun permiseSalvate(ctx: android.content.Context): List<String>? {
        val raw = Prefs.statiiPermise(ctx) ?: return null
        return runCatching {
            val a = org.json.JSONArray(raw)
            (0 until a.length()).map { a.optString(it).trim() }.filter { it.isNotBlank() }
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
    /** Statiile salvate, altfel toate. */
    fun permise(ctx: android.content.Context): List<String> = permiseSalvate(ctx) ?: TOATE
    /** Statia curenta = singura permisa, sau alegerea salvata daca e inca in lista permisa. */
    fun curenta(ctx: android.content.Context): String? {
        val permiseList = permiseSalvate(ctx)
        // A single allowed station always wins over the saved choice.
        if (permiseList != null && permiseList.size == 1) return permiseList.first()
        val aleasa = Prefs.statie(ctx) ?: return null
        // A saved choice that is no longer allowed gives null, so the user has to choose again.
        return if (aleasa in (permiseList ?: TOATE)) aleasa else null
    }

    /** Statia curenta e pe retur-direct. */
    fun returDirect(ctx: android.content.Context): Boolean =
        curenta(ctx)?.let { it in returDirectStatii(ctx) } == true

    /** Reincarca statiile permise in fundal, apoi apeleaza gata. */
    fun incarca(ctx: android.content.Context, gata: (() -> Unit)? = null) {
        // reincarca doar dupa 5 minute de la ultima incarcare
        if (System.currentTimeMillis() - incarcatLa < 5 * 60 * 1000L) { gata?.invoke(); return }
        // The background thread keeps only the application context, not the Activity.
        val app = ctx.applicationContext
        thread {
            runCatching { Api.can(app) }
                .onSuccess { can -> dinRaspuns(app, can) }
            // Here gata runs on the background thread, while in the cooldown branch it runs on the
            // caller's thread.
            gata?.invoke()   // oricum, si la eroare
        }
    }

    fun alege(a: Activity, gata: ((String) -> Unit)? = null) {
        val disponibile = permise(a)
        if (disponibile.size == 1) {
            Prefs.setStatie(a, disponibile.single())
            gata?.invoke(disponibile.single())   // UNA singura STATIE: fara dialog
            return
        }
        val curenta = curenta(a)
        // indexOf gives -1 when there is no current station, so no item starts checked.
        AlertDialog.Builder(a).setTitle("Stația terminalului")
            .setSingleChoiceItems(disponibile.toTypedArray(), disponibile.indexOf(curenta)) { d, i ->
                Prefs.setStatie(a, disponibile[i]); d.dismiss(); gata?.invoke(disponibile[i])
            }.setNegativeButton("Renunță", null).show()
    }
}
