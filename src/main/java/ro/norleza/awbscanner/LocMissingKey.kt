package ro.norleza.awbscanner

/** Cheie de sortare: dacă produsul n-are locație. */
private object LocMissingKey : kotlin.Function1<BProd, Comparable<*>?> {
    /**
     * Booleans sort false first, so products with a location come first.
     */
    override fun invoke(it: BProd) = it.loc == null
}
