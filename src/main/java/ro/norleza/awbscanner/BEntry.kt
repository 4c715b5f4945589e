/*
 * A mutable record for one order in a batch, updated in place. key is the only value fixed at
 * construction. lines holds its product lines, and cutiiVazute is an insertion-ordered set, so a
 * repeated value is kept once. The remaining flags and strings carry preparation, shipping and
 * label state, with empty strings, zeros and nulls as the starting values.
 */
package ro.norleza.awbscanner

/** O comandă (un card) din lot. */
class BEntry(val key: String) {
    var order = ""
    var code = ""
    var awb = ""
    var seq = 0
    var pozLot = 0
    var lotN = 0
    val lines: MutableList<BLine> = ArrayList()
    /** Câte cutii are setul; 0 = nu e set. */
    var cutieDin = 0
    val cutiiVazute: MutableSet<String> = LinkedHashSet()
    var parfum = false
    var confirmat = false
    var prepared = false
    var dejaLaScanare = false
    var marcatAici = false
    var preppedBy: String? = null
    var preppedAt: String? = null
    var preppedAwb: String? = null
    var status = ""
    var shipStatus = ""
    /** 0 activă, 1 oprită (anulată / pe problemă), 2 etichetă anulată. */
    var shipState = 0
    var hold: String? = null
    var etichetaMoarta = false
    var etichetaBuna: String? = null
    var anulatScos = false
}
