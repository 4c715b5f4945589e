/*
 * Returns the entry of coduri at the given index as text, using optString.
 */
package ro.norleza.awbscanner

import org.json.JSONArray

internal class DialogLocatiiCoduriText(private val coduri: JSONArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence = coduri.optString(i)
}
