package ro.norleza.awbscanner

/** O linie de produs dintr-o comandă a lotului. */
data class BLine(
    val sku: String,
    val title: String,
    val qty: Int,
    val loc: String?,
    val variant: String?,
    val locCode: String?,
    val canonic: String? = null,
)
