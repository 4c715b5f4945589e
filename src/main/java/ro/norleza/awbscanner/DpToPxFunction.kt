package ro.norleza.awbscanner

/**
 * Adapts activity.dp to a plain (Int) -> Int for callers taking functions.
 */
internal class DpToPxFunction(private val activity: MainActivity) : (Int) -> Int {
    override fun invoke(dp: Int) = activity.dp(dp)
}
