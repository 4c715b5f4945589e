/*
 * Handles the reply to a negasit request: an "urmatoarea" object moves the selection there and
 * reloads locations into the same dialog, otherwise the dialog closes with a toast.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Dupa marcarea ca negasit: trece la urmatoarea locatie si reincarca locatiile.
 *  Daca nu mai e niciuna, inchide dialogul. */
internal class UrmatoareaHandler(
    private val d: AlertDialog,
    private val activity: AlertaRaftActivity,
    private val ales: Ref.ObjectRef<String>,
    private val id: Int,
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val lista: LinearLayout,
    private val actiuni: LinearLayout,
    private val scanate: ArrayList<String>,
    private val cerute: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val nematurScanat: Ref.BooleanRef,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // Absent or non-object "urmatoarea" yields null and ends the flow.
        val nxt = j.optJSONObject("urmatoarea")
        if (nxt == null) {
            d.dismiss()
            activity.toast("Cerere marcat\u0103 neg\u0103sit")
        } else {
            val et = nxt.optString("eticheta")
            // Toast uses "eticheta", falling back to "nume" when the label is blank.
            activity.toast("\u00cencearc\u0103 la ${et.ifBlank { nxt.optString("nume") }}")
            // Updated before reloading so the new LocatiiLoaded and later callbacks see the new
            // code.
            ales.element = nxt.optString("cod")
            activity.incarcaLocatii(id, d, LocatiiLoaded(locatii, lista, actiuni, activity, ales, scanate, cerute, redeseneaza, luate, d, id, nematurScanat))
        }
    }
}
