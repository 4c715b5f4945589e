package ro.norleza.awbscanner

// candidați: (fișă cu lipsă, cantitate lipsă); se sar primii cât timp suma cantităților
// nu depășește i, apoi se iau toți ceilalți ca (comandă, cod)
internal class LipsaInLotSelector(
    private val cand: List<Pair<BEntry, Int>>,
) : (Int) -> List<Pair<String, String>> {
    override fun invoke(i: Int): List<Pair<String, String>> {
        val pal = ArrayList<Pair<String, String>>()
        var nr = 0
        for ((e, lip) in cand) {
            nr += lip
            // Skipping stops at the first added pair; every later candidate is added whatever nr
            // is.
            if (pal.isEmpty() && nr <= i) continue
            // A blank order number falls back to the code.
            val intrare = e.order.ifBlank { BatchPickActivity.lipsaInLotCod(e) }
            pal.add(intrare to BatchPickActivity.lipsaInLotCod(e))
        }
        return pal
    }
}
