/*
 * Stores a freshly loaded location list in the shared locatii box and redraws the dialog's
 * location views; other fields are only forwarded to
 * AlertaRaftActivity.dialogLocatiiDeseneazaLocatii.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Callback Locatii incarcate => actualizeaza lista captata si redeseneaza locatiile. */
internal class LocatiiLoaded(
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val lista: LinearLayout,
    private val actiuni: LinearLayout,
    private val activity: AlertaRaftActivity,
    private val ales: Ref.ObjectRef<String>,
    private val scanate: ArrayList<String>,
    private val cerute: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val d: AlertDialog,
    private val id: Int,
    private val nematurScanat: Ref.BooleanRef,
) : (List<JSONObject>) -> Unit {
    override fun invoke(noi: List<JSONObject>) {
        // Must precede the redraw, which reads locatii through the same Ref.
        locatii.element = noi
        // Passes the Ref boxes, not copies, so the redraw shares state.
        AlertaRaftActivity.dialogLocatiiDeseneazaLocatii(lista, actiuni, locatii, activity, ales, scanate, cerute, redeseneaza, luate, d, id, nematurScanat)
    }
}
