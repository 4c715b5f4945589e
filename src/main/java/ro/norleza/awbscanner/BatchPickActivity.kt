package ro.norleza.awbscanner

private const val PRIMELE_FISE = 15

private const val BUCATA_FISE = 25

/** Codul lotului are forma LOT-<cifre>. */
val LOT_RX = Regex("""^LOT-\d{1,12}$""", RegexOption.IGNORE_CASE)
