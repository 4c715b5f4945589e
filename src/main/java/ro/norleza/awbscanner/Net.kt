package ro.norleza.awbscanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// Diagnoză conexiune cu mesaje româneşti clare.
object Net {
    const val FARA_NET = "Fără internet — pornește Wi-Fi sau datele mobile"

    // Există o rețea cu validare (are net real, nu doar conexiune captivă)?
    // Dacă starea nu poate fi citită, presupunem că suntem online.
    fun online(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // A captive-portal network has INTERNET but not VALIDATED, so it counts as offline.
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Exception) { true }

    fun tip(ctx: Context): String = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return "niciuna"
        val caps = cm.getNetworkCapabilities(net) ?: return "niciuna"
        when {
            // Checked in order: a network with both Wi-Fi and cellular transports reports Wi-Fi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "date mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "cablu"
            else -> "necunoscuta"
        }
    } catch (_: Exception) { "necunoscuta" }

    // Traduce orice eroare de rețea într-un mesaj clar pentru șofer.
    fun mesaj(ctx: Context, e: Throwable): String {
        // Checked first: with no validated network, every error gets the offline message.
        if (!online(ctx))
            return FARA_NET
        // A null message becomes empty, so only the last two branches can match; lowercasing makes
        // matching case-insensitive.
        val s = (e.message ?: "").lowercase()
        return when {
            "unable to resolve host" in s || "no address associated" in s ->
                "Nu găsesc serverul (${"https://scripts.company.example".removePrefix("https://")}). " +
                    "Ești pe ${tip(ctx)}, dar rețeaua nu-l poate rezolva — încearcă date mobile."
            "timeout" in s || "timed out" in s ->
                "Serverul nu răspunde la timp — rețea slabă. Mai încearcă o dată."
            "failed to connect" in s || "connection refused" in s ->
                "Nu mă pot conecta la server. Verifică rețeaua."
            // After the text checks, so their specific messages take precedence.
            e is java.io.IOException ->
                "Problemă de rețea: ${e.message ?: "conexiune întreruptă"}"
            else -> e.message ?: "Eroare necunoscută"
        }
    }

    /** Încă o încercare după o cădere de rețea, doar pentru apelurile care se pot repeta. */
    fun <T> retry2(ctx: Context, bloc: () -> T): T = try {
        bloc()
    } catch (e: java.io.IOException) {
        if (!online(ctx)) throw e
        Thread.sleep(500)
        bloc()
    }
}
