package ro.norleza.awbscanner

// Formats a lot entry as "key:value".
object ReturBatchLotTxtFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, Int>): CharSequence {
        // Same output as ReturBatchLotPlanFormatter: key "B2", value 0 gives "B2:0".
        return "${it.key}:${it.value}"
    }
}
