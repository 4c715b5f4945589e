/*
 * Renames item id to n through the API, then on the UI thread confirms the new name and reloads.
 */
package ro.norleza.awbscanner

class SuneteActivityRedenumeste(
    private val activity: SuneteActivity,
    private val id: String,
    private val n: String,
) : () -> Unit {
    override fun invoke() {
        val o = runCatching { Api.redenumesteMele(activity, id, n) }
        activity.runOnUiThread {
            // The reload happens only on success; a failure shows the exception message or a
            // fallback.
            if (o.isSuccess) { activity.toast("Îi spune acum „$n”"); activity.incarca() }
            else activity.toast(o.exceptionOrNull()?.message ?: "Nu am putut redenumi")
        }
    }
}
