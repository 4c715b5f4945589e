package ro.norleza.awbscanner

internal class LipsaRestAction(
    private val activity: MainActivity,
    private val awbX: String,
    private val orderX: String
) : (String, String?) -> Unit {
    /**
     * Binds awbX and orderX; callers supply only sku and an optional motiv.
     */
    override fun invoke(sku: String, motiv: String?) { activity.lipsaRest(awbX, orderX, sku, motiv) }
}
