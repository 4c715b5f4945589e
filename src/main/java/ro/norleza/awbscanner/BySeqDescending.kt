/*
 * Sorts BEntry values by seq, highest first, by swapping b and a in compareValues.
 */
package ro.norleza.awbscanner

import kotlin.comparisons.compareValues

internal class BySeqDescending : java.util.Comparator<BEntry> {
    override fun compare(a: BEntry, b: BEntry) = compareValues(b.seq, a.seq)
}
