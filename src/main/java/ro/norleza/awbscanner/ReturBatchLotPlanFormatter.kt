package ro.norleza.awbscanner

// Formats a lot entry as "key:value".
object ReturBatchLotPlanFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Int>): CharSequence {
        // Example: key "A1", value 3 gives "A1:3"; negative values keep their minus sign.
        return "${it.key}:${it.value}"
    }
}
