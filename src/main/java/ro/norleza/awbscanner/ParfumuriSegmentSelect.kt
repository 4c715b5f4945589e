/*
 * Maps a segment index to its tab in file and switches the activity to that tab.
 */
package ro.norleza.awbscanner

    internal class ParfumuriSegmentSelect(
        private val file: List<Pair<ParfumuriActivity.Fila, String>>,
        private val activity: ParfumuriActivity
    ) : (Int) -> Unit {
        override fun invoke(i: Int) {
            val first = file[i].first
            // Nothing happens only when search is off and the tab is already current, so tapping
            // the same tab twice costs no reload.
            if (activity.cautare || activity.fila != first) {
                activity.cautare = false
                activity.fila = first
                activity.construiesteFila()
                activity.reincarcaFila()
            }
        }
    }
