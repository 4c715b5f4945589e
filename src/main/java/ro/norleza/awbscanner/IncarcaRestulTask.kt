/*
 * Background loop that pages through a batch's remaining fiches with Api.lotFise and hands each
 * page to adaugaRest on the UI thread, which then updates progress and saves the store. UI-side
 * updates apply only while the activity is alive and lotGen, lotCode and the owner token eu still
 * match, so a newer batch or loader makes an older one stop without touching the store.
 */
package ro.norleza.awbscanner

// încarcă restul fișelor lotului, câte 25 pe pagină, începând de la deLa;
// o pagină eșuată se reîncearcă de cel mult 3 ori, apoi se renunță
internal class IncarcaRestulTask(
    private val deLa: Int,
    private val eu: Long,
    private val activity: BatchPickActivity,
    private val gen: Int,
    private val lot: String,
    private val n: Int,
) : () -> Unit {
    override fun invoke() {
        var poz: Int? = deLa
        var retry = 0
        while (poz != null) {
            // Checked every iteration, so starting a new loader makes this one exit before its
            // next request.
            if (BatchStore.restIncarcator != eu) {
                return
            }
            val pozFinal = poz
            val rez = runCatching { Api.lotFise(activity, lot, pozFinal, BUCATA_FISE) }
            if (rez.isFailure) {
                // The third consecutive failure gives up, after waits of 1500 ms and 3000 ms, and
                // any successful page resets the count.
                if (++retry >= 3) {
                    activity.runOnUiThread {
                        if (BatchStore.lotGen == gen && BatchStore.restIncarcator == eu) {
                            BatchStore.lotRest = 0
                            Feedback.warn(activity)
                            activity.toastLung("Restul lotului (" + lot + ") nu s-a încărcat: " + (rez.exceptionOrNull()?.message ?: "rețea") + ". Scanează foaia din nou.")
                            activity.redraw()
                        }
                    }
                    return
                }
                Thread.sleep(retry * 1500L)
                continue
            }
            retry = 0
            val pagina = rez.getOrThrow()
            // Paging ends when urmator is null or not past the current position, which prevents
            // requesting the same or an earlier page again.
            poz = if (pagina.isNull("urmator")) {
                null
            } else {
                val u = pagina.optInt("urmator")
                if (u > pozFinal) u else null
            }
            val gata = poz == null
            // The loop moves poz on before this runs, so the page's own next position is kept.
            val urm = poz
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed && BatchStore.lotGen == gen && BatchStore.lotCode == lot && BatchStore.restIncarcator == eu) {
                    activity.adaugaRest(pagina, pozFinal, n)
                    // Example: with n = 100 and urm = 50, lotRest and lotRestDeLa both become 50.
                    // On the last page they become 0 and 100.
                    BatchStore.lotRest = if (gata) 0 else maxOf(0, n - (urm ?: n))
                    BatchStore.lotRestDeLa = urm ?: n
                    BatchStore.salveaza(activity)
                    if (gata) {
                        activity.toast("$lot: toate cele $n fișe încărcate")
                    }
                    activity.redraw()
                }
            }
            // Only lotGen is rechecked here, and a changed owner is caught at the top of the next
            // iteration.
            if (BatchStore.lotGen != gen) {
                return
            }
        }
    }
}
