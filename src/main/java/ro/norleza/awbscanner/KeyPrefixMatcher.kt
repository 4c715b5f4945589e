/*
 * Matches strings that start with the entry's key followed by '#'. For example, key A1 matches
 * A1#2.
 */
package ro.norleza.awbscanner

internal class KeyPrefixMatcher(private val entry: BEntry) : kotlin.Function1<String, Boolean> {
    override fun invoke(it: String) = it.startsWith(entry.key + "#")
}
