package ro.norleza.awbscanner

/**
 * Logica pură pentru filtrul de nepregătite și modul lot.
 */
object LotFiltru {

    const val MARCARE_LA_SCANARE = false
    const val NEPREGATITA = 0
    const val RAND_MAX = 10     // peste atât, randRamase nu mai întoarce text

    /** Dezactivat: nu propune niciun candidat. */
    fun candidatiAuto(
        statie: String?,
        carduri: List<Card>,
        incercate: Set<String>
    ): List<String> = emptyList()

    /** Filtrul e activ doar dacă e cerut și mai sunt nepregătite. */
    fun filtruActiv(cerut: Boolean, nNepregatite: Int): Boolean =
        cerut && nNepregatite > 0

    /** Lotul se închide mereu singur. */
    fun lotSeInchideSingur(statie: String?): Boolean = true

    /** Cheile cu starea NEPREGATITA. */
    fun nepregatite(stari: List<Pair<String, Int>>): List<String> =
        stari.filter { it.second == NEPREGATITA }.map { it.first }

    /** Textul cu nepregătitele rămase; null dacă nu e niciuna sau sunt peste max. */
    fun randRamase(nume: List<String>, arata: Int = 3, max: Int = RAND_MAX): String? {
        val n = nume.size
        // Empty lists and more than max names, e.g. 11 with max 10, give null.
        if (n == 0 || n > max) return null
        // Example: A, B, C, D with arata 3 gives "Mai sunt 4 nepregătite: A, B, C, …".
        return (if (n == 1) "Mai e 1 nepregătită: " else "Mai sunt $n nepregătite: ") +
            nume.take(arata).joinToString(", ") + if (n > arata) ", …" else ""
    }

    const val STATIE_AUTO = "Parfumuri"

    /**
     * Null station gives false; surrounding spaces and letter case are ignored.
     */
    fun ePeStatiaAuto(statie: String?): Boolean =
        statie?.trim().equals(STATIE_AUTO, ignoreCase = true)

    data class Card(
        val cheie: String,
        val stare: Int,
        val confirmat: Boolean,
        val cutieDin: Int,
        val cutiiVazute: Int
    )
}
