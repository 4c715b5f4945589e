package ro.norleza.awbscanner

/** Un articol din lot, consolidat pe SKU. */
class BProd(val sku: String) {
    var title = ""
    var variant: String? = null
    /** descrierea locației de raft. */
    var loc: String? = null
    /** codul de raft al locației cunoscute pentru acest SKU. */
    var locCode: String? = null
    /**
     * Starts at zero and is meant to be accumulated per SKU.
     */
    var count = 0
}
