/*
 * Holds the theme catalogue as triples of id, display name and style resource, which the two
 * lookups below resolve by id.
 */
package ro.norleza.awbscanner

/** Temele de culori. Albastru e tema de baza, folosita si pentru id-uri necunoscute. */
object Teme {
    val LISTA = listOf(
        Triple("albastru", "Albastru", R.style.Theme_AwbScanner_Albastru),    // baza
        Triple("verde", "Verde", R.style.Theme_AwbScanner_Verde),
        Triple("violet", "Violet", R.style.Theme_AwbScanner_Violet),
        Triple("chihlimbar", "Chihlimbar", R.style.Theme_AwbScanner_Chihlimbar),
        Triple("zmeura", "Zmeură", R.style.Theme_AwbScanner_Zmeura),
        Triple("militar", "Militar", R.style.Theme_AwbScanner_Militar)
    )
    /**
     * An unmatched id such as "rosu" gets the albastru style because the search falls back to
     * LISTA[0], so both lookups need that entry to stay first.
     */
    fun stil(id: String): Int = (LISTA.firstOrNull { it.first == id } ?: LISTA[0]).third
    fun nume(id: String): String = (LISTA.firstOrNull { it.first == id } ?: LISTA[0]).second
}
