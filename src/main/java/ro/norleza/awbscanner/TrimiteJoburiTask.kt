package ro.norleza.awbscanner

import android.content.Context
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/** Trimite joburile pe rand, actualizand dialogul cu progresul; la final ruleaza callback-ul
 *  `gata` pe UI thread sau, daca ecranul nu mai e viu, adauga joburile esuate la lista
 *  salvata prin app context. */
internal class TrimiteJoburiTask(
    private val joburi: List<JSONObject>,
    private val activity: EticheteListaActivity,
    private val dlg: AlertDialog,
    private val gata: (List<Pair<JSONObject, String?>>) -> Unit,
    private val app: Context?
) : () -> Unit {
    override fun invoke() {
        // Sends one job at a time, in order; a non-null second value marks that job as failed.
        val rezultate = joburi.mapIndexed { i, j ->
            activity.runOnUiThread { if (dlg.isShowing) dlg.setMessage("${i + 1} / ${joburi.size}\n${j.optString("nume")}\n→ ${j.optString("printer")}") }
            j to EticheteLista.trimiteSocket(j.optString("host"), j.optInt("port"), j.optString("zpl"))
        }
        activity.runOnUiThread {
            // The dialog may already be gone if the screen was closed meanwhile.
            if (dlg.isShowing) dlg.dismiss()
            if (activity.viu()) gata(rezultate)
            else {
                // `app` must be non-null when the screen is no longer alive, or this throws.
                val ctx = app!!
                val ee = EticheteLista.esuate(ctx)
                // Only failed jobs are appended to the stored list; earlier ones are kept.
                ee.addAll(rezultate.filter { it.second != null }.map { it.first })
                EticheteLista.salveazaEsuate(ctx, ee)
            }
        }
    }
}
