package ro.norleza.awbscanner

/** Cheie de sortare: locația, sau șir gol când lipsește. */
private object LocOrEmptyKey : kotlin.Function1<BProd, Comparable<*>?> {
    /**
     * A missing location becomes "", which sorts before every real location.
     */
    override fun invoke(it: BProd) = it.loc ?: ""
}
