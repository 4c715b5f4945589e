package ro.norleza.awbscanner

/** Copie a listei scanate, sau lista goala daca nu s-a scanat nimic. */
internal class ScanateListProvider(private val scanate: ArrayList<String>) : () -> List<String> {
    /**
     * Copies, so later scans do not change a list already sent.
     */
    override fun invoke(): List<String> = if (scanate.isNotEmpty()) scanate.toList() else emptyList()
}
