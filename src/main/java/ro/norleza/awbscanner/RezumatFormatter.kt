package ro.norleza.awbscanner

import org.json.JSONObject

/** Rezumat lizibil: eticheta → imprimanta, fara textul intre ‹›. */
internal object RezumatFormatter : (Pair<JSONObject, String?>) -> CharSequence {
    /**
     * Removes every ‹…› segment with the whitespace before it, e.g. "A ‹x›" becomes "A".
     */
    override fun invoke(it: Pair<JSONObject, String?>) =
        it.first.optString("nume").replace("""\s*‹[^›]*›""".toRegex(), "") + " → " + it.first.optString("printer")
}
