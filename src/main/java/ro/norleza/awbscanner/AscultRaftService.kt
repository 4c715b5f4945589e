/*
 * Runs a foreground service that polls the Parfumuri request queue every 30 seconds on its own
 * HandlerThread and hands each fetched result to AlertaRaft.anuntaNoi. onCreate creates the
 * channel, enters the foreground and starts the thread before any poll is posted. onStartCommand
 * restarts the polling cycle, and the Runnable reschedules itself after each pass. The service
 * stops itself once no token is stored, and asigura is the way callers start it.
 */
package ro.norleza.awbscanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Ascultă în fundal coada cererilor la raft și anunță cererile noi (și alarma, dacă e pornită). */
class AscultRaftService : Service() {
    /**
     * Created in onCreate and quit in onDestroy. The handler posts onto its looper, so polls run
     * off the main thread.
     */
    private var fir: HandlerThread? = null
    private var h: Handler? = null
    private val verifica = object : Runnable {
        override fun run() {
            // When the user is logged out, stopSelf is called and the method returns before
            // rescheduling, so no further poll is queued.
            if (Prefs.token(this@AscultRaftService) == null) { stopSelf(); return }
            // A failed request is swallowed and gives null, so nothing is announced for that pass
            // but polling continues.
            runCatching { Api.alertaCoada(this@AscultRaftService, "Parfumuri", true) }
                .getOrNull()?.let { AlertaRaft.anuntaNoi(applicationContext, it) }
            // Rescheduling only after the request finishes means passes never overlap. The real
            // gap is 30 s plus the request time.
            h?.postDelayed(this, PAS_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Minimum importance keeps the permanent
        // notification unobtrusive.
        if (Build.VERSION.SDK_INT >= 26) nm?.createNotificationChannel(
            NotificationChannel(CANAL, "Ascult cererile la raft", NotificationManager.IMPORTANCE_MIN))
        // The service must enter the foreground soon after startForegroundService, so this is done
        // here, before any polling.
        startForeground(ID_NOTIF, NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.fe_menu_ic_cereri).setContentTitle("Ascult cererile la raft")
            .setPriority(NotificationCompat.PRIORITY_MIN).setOngoing(true).build())
        fir = HandlerThread("ascult-raft").also { it.start(); h = Handler(it.looper) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Dropping any queued pass first means repeated start commands restart the cycle at once
        // instead of running parallel loops.
        h?.removeCallbacks(verifica)
        h?.post(verifica)
        // Sticky: the system may recreate the service after killing it, and a new start command
        // then resumes polling.
        return START_STICKY
    }

    override fun onDestroy() {
        h?.removeCallbacks(verifica)
        // Queued passes are removed first. quitSafely then ends the thread after anything already
        // dispatched.
        fir?.quitSafely()
        super.onDestroy()
    }

    companion object {
        private const val CANAL = "ascult_raft"
        private const val ID_NOTIF = 4100
        private const val PAS_MS = 30_000L

        /** Pornește serviciul dacă e cineva logat; altfel nu are pe cine anunța. */
        fun asigura(ctx: Context) {
            // Without a token there is nobody to notify, so the service is not started at all.
            if (Prefs.token(ctx) == null) return
            val i = Intent(ctx, AscultRaftService::class.java)
            // Uses startForegroundService from API 26 and startService below it. Any exception
            // from starting is swallowed, so the call is then a no-op.
            runCatching { if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i) }
        }
    }
}
