/*
 * Receives the loaded locations and stores them in the shared locatii reference. It may preselect
 * the only location, then redraws through dialogLocatiiDeseneazaLocatii. The redraw gets the same
 * shared references that DialogLocatiiReafiseaza passes.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DialogLocatiiIncarcat(
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val ales: Ref.ObjectRef<String>,
    private val lista: LinearLayout,
    private val actiuni: LinearLayout,
    private val activity: AlertaRaftActivity,
    private val scanate: ArrayList<String>,
    private val cerute: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val d: AlertDialog,
    private val id: Int,
    private val nematurScanat: Ref.BooleanRef
) : (List<JSONObject>) -> Unit {
    override fun invoke(l: List<JSONObject>) {
        // Stored first because the redraw reads the locations from this reference, not from l.
        locatii.element = l
        // cu o singură locație, scanez direct fără să mai apăs
        if (ales.element.isBlank() && l.size == 1
            && l[0].optJSONObject("negasit") == null
            && !l[0].optBoolean("nematurat")) ales.element = l[0].optString("cod")
        // Runs after the preselect, so the drawing already sees the updated ales.
        AlertaRaftActivity.dialogLocatiiDeseneazaLocatii(
            lista, actiuni, locatii, activity, ales, scanate, cerute, redeseneaza, luate, d, id, nematurScanat
        )
    }
}
