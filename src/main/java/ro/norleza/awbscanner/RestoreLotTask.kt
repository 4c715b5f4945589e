/*
 * Works in two phases. On the calling thread it resolves the first n lot objects through Api.scan
 * and turns any exception into a null result. On the UI thread it rebuilds the BatchStore entries
 * and applies their lot positions. It then clears the restore flags, resyncs with the server and
 * shows a summary.
 */
package ro.norleza.awbscanner

import android.app.AlertDialog
import android.view.View

/**
 * Restaurează lotul salvat: rezolvă fiecare cod prin Api.scan în fundal,
 * apoi reface intrările pe firul UI.
 */
internal class RestoreLotTask(
    private val n: Int,
    private val activity: BatchPickActivity,
    private val arr: org.json.JSONArray,
    private val nemarcate: Int,
) : () -> Unit {
    override operator fun invoke() {
        val objs = (0 until n).map {
            // A missing or non-object slot becomes an empty JSONObject, so its fields read as
            // defaults.
            val l = arr.optJSONObject(it) ?: org.json.JSONObject()
            l to runCatching { Api.scan(activity, l.optString("cod")) }.getOrNull()
        }
        activity.runOnUiThread {
            // If the activity is closing, both restore flags are dropped and no entry is rebuilt.
            if (activity.isFinishing || activity.isDestroyed) {
                BatchStore.inRestaurare = false
                BatchStore.restaurat = false
                return@runOnUiThread
            }
            // incarcLot rămâne activ cât timp se reîncarcă intrările lotului.
            BatchStore.incarcLot = true
            var noScan = 0
            try {
                for ((lot, o) in objs) {
                    val cod = lot.optString("cod")
                    // Only a result that is neither a shelf nor a product goes through addOrder. A
                    // null result, a shelf or a product becomes a bare entry keyed by cod and is
                    // counted in noScan.
                    if (o != null && !o.optBoolean("is_shelf") && o.optString("kind") != "product") {
                        activity.addOrder(o, cod, false, true, true)
                    } else {
                        noScan++
                        val ent = BatchStore.entries.getOrPut(cod) { BEntry(cod) }
                        ent.order = lot.optString("order"); ent.code = cod
                        ent.awb = cod; ent.prepared = lot.optBoolean("prepared")
                        // Each bare entry takes the next seq, so later entries sort first under
                        // BySeqDescending. Setting lastKey lets the position step below find the
                        // entry.
                        ent.seq = ++BatchStore.seqCounter
                        BatchStore.lastKey = cod
                    }
                    // Poziția din lot se aplică ultimei intrări adăugate.
                    BatchStore.entries[BatchStore.lastKey]?.let {
                        // poz and din are applied only when poz is above zero. For example, poz 3
                        // with din 10 gives pozLot 3 and lotN 10.
                        if (lot.optInt("poz") > 0) { it.pozLot = lot.optInt("poz"); it.lotN = lot.optInt("din") }
                    }
                }
            } finally {
                // Se resetează și dacă restaurarea aruncă.
                BatchStore.incarcLot = false; BatchStore.inRestaurare = false
            }
            activity.busy = false; activity.b.progress.visibility = View.GONE
            activity.etagOglinda = null
            activity.sincronizeazaCuServerul()
            Feedback.warn(activity)
            // The message uses n and nemarcate as passed in and adds the noScan line only when
            // noScan is above zero.
            activity.dlgRestaurat = AlertDialog.Builder(activity)
                .setTitle("Lot restaurat")
                .setMessage("Lotul e salvat: $n comenzi, $nemarcate nemarcate." +
                        if (noScan > 0) "\n$noScan f\u0103r\u0103 r\u0103spuns de la server \u2014 verific\u0103-le." else "")
                .setPositiveButton("OK", null).show()
            activity.redraw()
        }
    }
}
