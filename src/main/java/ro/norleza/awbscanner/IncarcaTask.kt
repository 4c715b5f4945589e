package ro.norleza.awbscanner

import android.view.View
import org.json.JSONObject

/**
 * Aduce coada de alerte de la server si o deseneaza. 'tacut' = reimprospatare
 * de fundal (fara toast de eroare cand exista deja o coada afisata).
 */
internal class IncarcaTask(private val activity: AlertaRaftActivity, private val tacut: Boolean) : () -> Unit {
    override fun invoke() {
        AlertaRaft.reimprospateaza(activity)
        // Failures are caught here so the UI thread reports them instead of crashing.
        val r = runCatching {
            Api.alertaCoada(activity, "Parfumuri", true)
        }
        // New alerts are announced off the UI thread, even if the activity is finishing.
        r.getOrNull()?.let { AlertaRaft.anuntaNoi(activity.applicationContext, it) }
        activity.runOnUiThread {
            if (activity.isFinishing) return@runOnUiThread
            activity.b.progress.visibility = View.GONE
            r.onSuccess {
                activity.ultima = it
                activity.deseneaza(it)
            }
            r.onFailure { e ->
                if (activity.ultima == null) activity.mesaj("Coada nu s-a \u00eenc\u0103rcat: ${e.message}")
                else if (!tacut) activity.toast("${e.message}")
            }
        }
    }
}
