package ro.norleza.awbscanner

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/** Starea locală a cererilor la raft: modul de scanare, disponibilitatea și anunțul cererilor noi. */
object AlertaRaft {
    private const val FISIER = "alerta_raft_ui"
    private const val K_COS = "scanare_cos"
    private const val K_VAZUTE = "vazute"
    private const val ID_NOTIF = 4101

    /** Disponibilitatea helperului, aplicată local imediat după răspunsul serverului. */
    @Volatile var disponibil = false
        private set

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FISIER, Context.MODE_PRIVATE)

    fun scanareLaCos(ctx: Context): Boolean = sp(ctx).getBoolean(K_COS, false)
    fun seteazaScanareLaCos(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean(K_COS, on).apply()

    /** Telefonul e pe stația de parfumuri, cu utilizator logat. */
    fun laStatie(a: Activity): Boolean = EticheteLista.laStatie(a)

    fun seteazaDisponibilLocal(nou: Boolean) { disponibil = nou }

    /** Citește starea helperului de la server (pe un fir de lucru). */
    fun reimprospateaza(ctx: Context) {
        runCatching { Api.alertaStare(ctx, "Parfumuri") }.getOrNull()?.let {
            if (it.has("disponibil")) disponibil = it.optBoolean("disponibil")
        }
    }

    /** Anunță cererile din coadă nevăzute până acum; prima citire doar le reține. */
    @Synchronized
    fun anuntaNoi(ctx: Context, coada: JSONObject) {
        val arr = coada.optJSONArray("cereri") ?: return
        val noi = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("stare", "nou") == "nou" }
        val ids = noi.map { it.optInt("id").toString() }.toSet()
        val vechi = sp(ctx).getString(K_VAZUTE, null)
        sp(ctx).edit().putString(K_VAZUTE, ids.joinToString(",")).apply()
        if (vechi == null) return
        val necunoscute = noi.filter { it.optInt("id").toString() !in vechi.split(",") }
        if (necunoscute.isEmpty()) return
        val text = necunoscute.joinToString(" · ") { c ->
            c.optString("aroma") + (if (c.optBoolean("urgent")) " (URGENT)" else "")
        }
        val deschide = PendingIntent.getActivity(ctx, 0, Intent(ctx, AlertaRaftActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(ctx, SunetRaft.canal(ctx))
            .setSmallIcon(R.drawable.fe_menu_ic_clopot)
            .setContentTitle(if (necunoscute.size == 1) "Cerere nouă la raft" else "${necunoscute.size} cereri noi la raft")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(deschide).setAutoCancel(true)
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(ID_NOTIF, n.build()) }
        if (SunetRaft.puternica(ctx)) AlarmaRaft.porneste(ctx)
    }
}
