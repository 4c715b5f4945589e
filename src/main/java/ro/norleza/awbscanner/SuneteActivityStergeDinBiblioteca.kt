/*
 * Removes item id from the library through the API, then toasts and reloads on success, or shows
 * the error.
 */
package ro.norleza.awbscanner

class SuneteActivityStergeDinBiblioteca(
    private val activity: SuneteActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.stergeDinBiblioteca(activity, id) }
        activity.runOnUiThread {
            // A failure shows the exception message, or a fixed fallback if it has none.
            if (o.isSuccess) { activity.toast("Scos din bibliotecă"); activity.incarca() }
            else activity.toast(o.exceptionOrNull()?.message ?: "Nu am putut scoate")
        }
    }
}
