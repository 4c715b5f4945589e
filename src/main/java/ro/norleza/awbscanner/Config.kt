package ro.norleza.awbscanner

/** Setările endpoint-urilor cu X-App-Key. */
object Config {
    /** Serverul folosit cât timp nu s-a salvat niciunul. */
    const val DEFAULT_BASE_URL = Prefs.DEFAULT_URL

    /** Cheia aplicației, din setarea "app_key" (goală până e setată). */
    val APP_KEY: String get() = Prefs.appKey(Pal.app)
}
