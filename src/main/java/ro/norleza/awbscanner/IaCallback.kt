/*
 * Reports the boxes taken from the chosen location via activity.actiune. Its Ref fields are shared
 * with other dialog callbacks, so ales, luate, nematurScanat and locatii are read when invoked.
 */
package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Ia cutiile de pe locatia aleasa; daca nu s-a scanat nimic, cere confirmare. */
internal class IaCallback(
    private val scanate: ArrayList<String>,
    private val d: AlertDialog,
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val ales: Ref.ObjectRef<String>,
    private val nematurScanat: Ref.BooleanRef,
    private val trimiteCutii: () -> List<String>,
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val cerute: Int,
    private val luate: Ref.IntRef,
) : (Boolean) -> Any {
    override fun invoke(forteaza: Boolean): Any {
        // Returns the confirmation AlertDialog here and Unit below, hence the Any return type.
        return if (scanate.isEmpty()) {
            // Nimic scanat: scoate o cutie, sau cate s-au luat cand se cer mai multe.
            val loc = locatii.element.firstOrNull { it.optString("cod") == ales.element }
            // E.g. cerute 3, luate 2 gives q 2; cerute 1 always gives 1.
            val q = if (cerute > 1) luate.element else 1
            AlertDialog.Builder(activity)
                .setMessage("N-ai scanat. Scot ${if (q == 1) "o cutie" else "$q cutii"} de pe ${loc?.optString("eticheta") ?: ""} (presupus\u0103 \u2014 scaneaz\u0103-o dup\u0103, dac\u0103 po\u021bi)?")
                .setPositiveButton("Da, scot") { _, _ ->
                    d.dismiss()
                    // Sends an empty code list with count q; "Nu" keeps d open.
                    activity.actiune(id, "adus", ales.element, forteaza, emptyList(), q)
                }
                .setNegativeButton("Nu", null).show()
        } else {
            d.dismiss()
            // Count 0 with the scanned list; nematurScanat being true also sets the forteaza
            // argument.
            activity.actiune(id, "adus", ales.element, (forteaza || nematurScanat.element), trimiteCutii(), 0)
            Unit
        }
    }
}
