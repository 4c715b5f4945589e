/*
 * Marks the chosen location via activity.negasit and hands it an UrmatoareaHandler built from the
 * same shared state, so the server's reply can move the dialog to the next location.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Marcheaza locatia aleasa ca negasita. */
internal class NegasitRunner(
    private val activity: AlertaRaftActivity,
    private val id: Int,
    private val ales: Ref.ObjectRef<String>,
    private val d: AlertDialog,
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val lista: LinearLayout,
    private val actiuni: LinearLayout,
    private val scanate: ArrayList<String>,
    private val cerute: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val nematurScanat: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        // Reads ales.element at invoke time, so the currently selected code is sent.
        activity.negasit(id, ales.element,
            UrmatoareaHandler(d, activity, ales, id, locatii, lista, actiuni, scanate, cerute, redeseneaza, luate, nematurScanat))
    }
}
