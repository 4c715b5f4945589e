package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

// =====================================================================
//  Runner-ul de retry pentru operațiile single-shot.
// =====================================================================
//  Apelează apel(cid) pe thread-ul curent; la eroare de rețea (cod -1)
//  reîncearcă cu ACELAȘI cid (max 3 încercări, pauză 600ms·(i+1)).
//  Dacă rețeaua rămâne picată, întreabă utilizatorul „Reîncearcă / Renunță";
//  altfel rezultatul ajunge la rezultat pe thread-ul UI.
// =====================================================================
internal class ScrieRunner(
    private val apel: (String) -> JSONObject,
    private val cid: String,
    private val actiuni: ParfumActiuni,
    private val rezultat: (JSONObject?, Api.ApiException?) -> Unit
) : () -> Unit {
    /**
     * Runs on the calling thread and sleeps between attempts, so it must not be called on the UI
     * thread.
     */
    override fun invoke() {
        var data: JSONObject? = null
        var ultima: Api.ApiException? = null
        var dataFinal: JSONObject? = null
        var ultimaFinal: Api.ApiException? = null
        // At most 3 attempts, all with the same cid. The waits are 600 ms and then 1200 ms, with
        // none after the last attempt.
        for (i in 0 until 3) {
            try {
                dataFinal = apel(cid)
                ultimaFinal = null
                ultima = null
                break
            } catch (e: Api.ApiException) {
                ultima = e
                // Any API error other than a network one ends the retries at once.
                if (e.code != -1) break
                if (i < 2) Thread.sleep(600L * (i + 1))
            } catch (e: Exception) {
                // Other exceptions become code 0, so they go to the result and do not trigger the
                // retry dialog.
                ultimaFinal = Api.ApiException(0, e.message ?: "Eroare")
                break
            }
        }
        if (dataFinal != null) data = dataFinal
        val err = ultimaFinal ?: ultima
        actiuni.a.runOnUiThread {
            actiuni.progres(false)
            // Progress is always hidden; if the screen is no longer alive, the result is dropped.
            if (!actiuni.viu()) return@runOnUiThread
            // Only a network failure with no data reaches the dialog below.
            if (data != null || err == null || err.code != -1) {
                rezultat(data, err)
                return@runOnUiThread
            }
            // Rețea definitiv picată (reîncercările deja făcute) → oferă retry manual.
            Feedback.error(actiuni.a)
            AlertDialog.Builder(actiuni.a)
                .setTitle("Rețea")
                .setMessage(err.message ?: "Fără internet — pornește Wi-Fi sau datele mobile")
                .setCancelable(false)
                .setPositiveButton("REÎNCEARCĂ") { _, _ ->
                    actiuni.scrie(cid, apel, rezultat)
                }
                .setNegativeButton("RENUNȚĂ") { _, _ ->
                    rezultat(null, err)
                }
                .show()
        }
    }
}
