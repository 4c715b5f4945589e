/*
 * Gates taking boxes on the chosen location's "nematurat" flag: a flagged location needs
 * confirmation, then ia runs with true; otherwise ia runs at once with false.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Daca locatia aleasa e marcata nematurata, cere confirmare inainte de a lua.
 *  Altfel ia direct. */
internal class NematuratDialog(
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val activity: AlertaRaftActivity,
    private val ia: (Boolean) -> Any,
    private val ales: Ref.ObjectRef<String>,
) : () -> Unit {
    override fun invoke() {
        // The location is matched by its "cod" against ales; if none matches, no confirmation is
        // asked.
        val loc = locatii.element.firstOrNull { it.optString("cod") == ales.element }
        if (loc != null && loc.optBoolean("nematurat")) {
            // The result of ziLuna on "gata_la" is shown only when not blank.
            val data = activity.ziLuna(loc.optString("gata_la"))
            AlertDialog.Builder(activity)
                .setTitle("\u00cenc\u0103 nematurat\u0103")
                .setMessage(
                    "Cutiile de pe ${loc.optString("eticheta")}" +
                    (if (data.isBlank()) "" else " sunt gata pe $data") +
                    ". Iei totu\u0219i de aici?"
                )
                .setPositiveButton("Da, iau") { _, _ -> ia(true) }
                .setNegativeButton("Nu", null)
                .show()
        } else ia(false)
    }
}
