/*
 * Asks the API to restore the old tones, scoped by global, then reports the outcome back on the UI
 * thread.
 */
package ro.norleza.awbscanner

class SuneteActivityConfirmaTonuriVechi(
    private val activity: SuneteActivity,
    private val global: Boolean,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.tonuriVechi(activity, global) }
        activity.runOnUiThread {
            if (o.isSuccess) {
                // Only on success are the sounds synced with true and the list reloaded; a failure
                // shows the error text instead.
                Sunete.sincronizeaza(activity, true)
                activity.toast("Gata — tonurile vechi sunt puse"); activity.incarca()
            } else activity.toast(o.exceptionOrNull()?.message ?: "Nu am putut pune tonurile")
        }
    }
}
