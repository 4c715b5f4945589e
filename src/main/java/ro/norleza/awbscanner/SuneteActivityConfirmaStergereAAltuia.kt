/*
 * Asks the API to remove item id from a library, then on the UI thread shows a toast naming cine
 * and reloads the screen.
 */
package ro.norleza.awbscanner

class SuneteActivityConfirmaStergereAAltuia(
    private val activity: SuneteActivity,
    private val id: String,
    private val cine: String,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.stergeDinBiblioteca(activity, id) }
        activity.runOnUiThread {
            // A failed call skips the reload and shows the exception message, or a fixed fallback
            // text.
            if (o.isSuccess) { activity.toast("Scos din biblioteca lui $cine"); activity.incarca() }
            else activity.toast(o.exceptionOrNull()?.message ?: "Nu am putut scoate")
        }
    }
}
