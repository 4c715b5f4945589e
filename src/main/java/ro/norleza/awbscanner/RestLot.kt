package ro.norleza.awbscanner

/** Reluarea numărării pe un lot: de unde reluăm. */
object RestLot {
    /**
     * Reluarea are sens doar pe un cod cu lot rămas:
     * întoarce deLa = de la ce unitate urmează.
     * Orice altceva (lot gata, fără lot, index invalid) → null = pornesc de la 0.
     */
    fun deReluat(lotCode: String, lotRest: Int, lotTotal: Int, deLa: Int): Int? =
        if (lotCode.isNotBlank() && lotRest > 0 && lotTotal > 0 && deLa in 0 until lotTotal)
            /**
             * Example: lotTotal 5 with deLa 4 returns 4, while deLa 5 returns null.
             */
            deLa else null
}
