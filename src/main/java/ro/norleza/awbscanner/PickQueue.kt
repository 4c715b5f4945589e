package ro.norleza.awbscanner

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Coada locală de marcări (pick); fiecare intrare își ține cheia de
 *  operație în KEY_OP. */
object PickQueue {

    private const val KEY = "pick_queue"
    private const val KEY_OP = "pick_queue_op"
    /** Prefix pentru codurile marcate automat; se trimit cu auto=true */
    private const val AUTO = "auto:"
    /** Prefix pentru codurile marcate prin gardă; se trimit cu garda=true */
    private const val GARDA = "garda:"
    /** Prefix pentru retururi; se trimit cu status=returned */
    private const val RET = "ret:"
    /** Protejează citirea și scrierea cozii */
    private val lacat = Any()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("awb", Context.MODE_PRIVATE)

    private fun load(ctx: Context): MutableList<String> {
        val s = prefs(ctx).getString(KEY, "[]") ?: "[]"
        // Corrupt stored JSON reads as an empty queue instead of throwing.
        val a = runCatching { JSONArray(s) }.getOrDefault(JSONArray())
        return MutableList(a.length()) { a.getString(it) }
    }

    private fun ops(ctx: Context): JSONObject =
        runCatching { JSONObject(prefs(ctx).getString(KEY_OP, "{}") ?: "{}") }.getOrDefault(JSONObject())

    private fun save(ctx: Context, list: List<String>, op: JSONObject) {
        // se păstrează doar cheile de operație nevide ale intrărilor din listă
        val opAll = JSONObject()
        // Keys of entries no longer in the list are dropped, so the key map never outgrows the
        // queue.
        for (code in list)
            op.optString(code)!!.takeIf { it.isNotBlank() }?.let { opAll.put(code, it) }
        prefs(ctx).edit().putString(KEY, JSONArray(list).toString())
            .putString(KEY_OP, opAll.toString()).apply()
    }

    fun size(ctx: Context): Int = load(ctx).size

    /** Intrare din coadă fără marker de proveniență */
    private fun codDin(e: String) =
        e.removePrefix(AUTO).removePrefix(GARDA).removePrefix(RET)

    /** Adaugă codul o singură dată, cu o cheie de operație nouă, apoi cere drenarea */
    fun add(ctx: Context, code: String, auto: Boolean = false, garda: Boolean = false, retur: Boolean = false) {
        synchronized(lacat) {
            val list = load(ctx)
            // The duplicate check ignores the marker, so a code already queued as auto is not
            // queued again as a return.
            if (list.none { codDin(it) == code }) {
                val marker = when {
                    // When several flags are set, return wins over auto, and auto wins over guard.
                    retur -> RET; auto -> AUTO; garda -> GARDA; else -> ""
                }
                val entry = marker + code
                list += entry
                save(ctx, list, ops(ctx).put(entry, Api.opNou()))
            }
        }
        // Drain is requested even when the code was already queued. The call is made outside the
        // lock.
        Drenor.cere(ctx, "marcare în coadă")
    }

    fun contains(ctx: Context, code: String): Boolean {
        if (code.isBlank()) return false
        return load(ctx).any { codDin(it) == code }
    }

    /** Trimite intrările pe rând; cele trimise, refuzate ca anulate sau
     *  terminale se scot din coadă, chiar dacă runda se oprește cu excepție */
    fun trimite(ctx: Context, pas: Drenor.Pas, rez: Drenor.Runda) {
        // intrările fără cheie de operație primesc una nouă
        val (list, op) = synchronized(lacat) {
            val l = load(ctx)
            val o = ops(ctx)
            // Missing keys are saved before any send, so a later round reuses the same key for the
            // same entry.
            if (l.any { o.optString(it).isBlank() }) {
                for (e in l) if (o.optString(e).isBlank())
                    o.put(e, Api.opNou())
                save(ctx, l, o)
            }
            l to o
        }
        if (list.isEmpty()) return
        val tratate = HashSet<String>()
        try {
            for (entry in list) {
            val code = codDin(entry)
            pas.asteapta()
            val r = runCatching {
                val status = when {
                    entry.startsWith(RET) -> "returned" ; else -> "picked"
                }
                Api.pick(ctx, code, status, "", entry.startsWith(AUTO),
                    entry.startsWith(GARDA), false, Statia.curenta(ctx),
                    op.optString(entry))
            }
            // A cancelled label is detected from the exception, whatever kind the failure has.
            val refuz = EtichetaAnulata.din(r.exceptionOrNull(), code)
            when (val fel = Drenor.fel(r)) {
                Drenor.Fel.OK -> { tratate += entry; rez.trimiseMarcari++ }
                else -> when {
                    refuz != null -> { tratate += entry; rez.anulate += refuz }
                    fel == Drenor.Fel.TERMINAL -> tratate += entry
                    // The entry stays queued for a later round, and the loop continues.
                    fel == Drenor.Fel.PASTREAZA -> {}
                    else -> {
                        // Any other kind stops the round. Entries not yet sent stay queued.
                        rez.oprire = Drenor.oprire(fel)
                        break
                    }
                }
            }
            }
        } finally {
            // Runs even when a send throws, so entries already handled are not sent again.
            if (tratate.isNotEmpty()) synchronized(lacat) {
                // scoatem doar ce am procesat; intrările adăugate între timp rămân
                val cur = load(ctx)
                // Removal matches exact entry strings. Entries added since the snapshot survive.
                cur.removeAll(tratate)
                save(ctx, cur, ops(ctx))
            }
        }
    }
}
