package ro.norleza.awbscanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

    class PornireReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // La pornire: reprogramează jobul periodic și drenează imediat
            // dacă sunt marcări în așteptare.
            Drenor.porneste(ctx)
            Drenor.Job.programeazaPeriodic(ctx)
            // The periodic job is always scheduled. The immediate drain runs only when marks are
            // pending.
            if (Drenor.inAsteptare(ctx) > 0) Drenor.Job.programeazaAcum(ctx)
            Drenor.log("pornire: ${intent.action}")
            AscultRaftService.asigura(ctx)
        }
    }
