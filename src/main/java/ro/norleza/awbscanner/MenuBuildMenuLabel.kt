package ro.norleza.awbscanner

/** Label of each menu entry: the second element of the triple. */
internal object MenuBuildMenuLabel : (Triple<String, String, Int>) -> CharSequence {
    /**
     * Only the label is shown; the first and Int elements are unused here.
     */
    override fun invoke(x: Triple<String, String, Int>) = x.second
}
