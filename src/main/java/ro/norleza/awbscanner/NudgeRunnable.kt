package ro.norleza.awbscanner

import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Scrie pe raft cantitatea amânată. Dacă activitatea se închide, scrierea
 * pleacă pe un thread separat, fără feedback în UI.
 */
class NudgeRunnable(
    private val activity: ShelfViewActivity,
    private val key: String,
    private val sendVal: Int,
    private val targetCode: String,
    private val sku: String,
    private val cresc: Boolean,
    private val numView: TextView,
    private val targetName: String
) : Runnable {

    override fun run() {
        // Removed first, so the key is no longer pending whichever path runs below.
        activity.pendingWrites.remove(key)
        if (activity.isFinishing || activity.isDestroyed) {
            // With the activity gone, the write carries no source question, and any failure is
            // swallowed.
            thread { runCatching { Api.shelfPut(activity, targetCode, sku, sendVal) } }
            return
        }
        // shelfPut always asks for the source here, while cuSursa receives this object's cresc
        // value.
        SursaMarfa.cuSursa(activity, targetCode, sku, apel = { s ->
            Api.shelfPut(activity, targetCode, sku, sendVal, sursa = s, intreabaSursa = true)
        }, ok = { body: JSONObject ->
            if (activity.isFinishing || activity.isDestroyed) return@cuSursa
            // Revine la culoarea normala DOAR aici, dupa ack confirmat.
            numView.setTextColor(Pal.c(R.color.ink1))
            if (sendVal <= 0) {
                // A value of 0 or less reloads the list instead of showing a toast.
                activity.load()
            } else if (SursaMarfa.aleasa(body)) {
                activity.toast("raft: $targetName · $sendVal" + SursaMarfa.sufix(body))
            }
        }, esec = { e ->
            if (activity.isFinishing || activity.isDestroyed) return@cuSursa
            if (e is SursaMarfa.Anulat) {
                // Anulat de utilizator: doar reîncarcă lista.
                activity.load()
                return@cuSursa
            }
            Feedback.error(activity)
            activity.err("Nu am putut salva", e.message)
            activity.load()
        }, crestere = cresc)
    }
}
