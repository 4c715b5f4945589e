package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread

/** Helperul ales de admin pentru cererile aprobate ("" = oricine e disponibil). */
class HelperAles(private val activity: AlertaRaftActivity) {
    private var user = ""
    var nume = ""
        private set

    fun pentru(): String = user

    /** Alege helperul din lista stației; "Oricine" șterge alegerea. */
    fun alege(dupa: () -> Unit) {
        thread {
            val r = runCatching { Api.alertaHelperi(activity, "Parfumuri") }
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                r.onFailure { activity.toast(it.message.toString()) }
                r.onSuccess { j ->
                    val arr = j.optJSONArray("helperi")
                    val lista = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
                    val etichete = listOf("Oricine") + lista.map { h ->
                        h.optString("nume").ifBlank { h.optString("user") } +
                            (if (h.optBoolean("disponibil")) "" else " (indisponibil)")
                    }
                    AlertDialog.Builder(activity).setTitle("Pentru cine?")
                        .setItems(etichete.toTypedArray()) { _, i ->
                            user = if (i == 0) "" else lista[i - 1].optString("user")
                            nume = if (i == 0) "" else lista[i - 1].optString("nume").ifBlank { user }
                            dupa()
                        }.show()
                }
            }
        }
    }
}
