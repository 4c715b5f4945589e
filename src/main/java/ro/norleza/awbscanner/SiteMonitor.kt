package ro.norleza.awbscanner

import android.content.Context

/** Verificare ieftină, fără rețea: tot backend-ul e căzut când clapa e deschisă deși telefonul are net. */
object SiteMonitor {
    fun wholeBackendDown(ctx: Context): Boolean = Breaker.deschis() && Net.online(ctx)
}
