package ro.norleza.awbscanner

// Cum afișăm numele unui om în app: fără valori goale și fără mail tehnic.
object NumeOm {

    // Gol / „null" / un mail tehnic → null (= ascunde); altfel textul fără spații la capete.
    fun scurt(s: String?): String? {
        if (s == null) return null
        // Trimmed before the checks, so " null " is hidden too.
        val curat = s.trim()
        // Any text containing '@' is treated as a mail address.
        if (curat.isEmpty() || curat == "null" || curat.contains('@')) return null
        return curat
    }

    // Ordine: numele din răspuns > numele de la login > null (nu inventăm nume).
    fun ales(dinRaspuns: String?, dinLogin: String?): String? =
        scurt(dinRaspuns) ?: scurt(dinLogin)
}
