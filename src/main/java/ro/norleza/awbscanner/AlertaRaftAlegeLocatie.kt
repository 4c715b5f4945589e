/*
 * Adapts AlertaRaftActivity.alegeLocatie to a View.OnClickListener. The constructor fixes thirteen
 * values when the row is built, and each click forwards them unchanged, in constructor order, with
 * the clicked view added as the last argument.
 */
package ro.norleza.awbscanner

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Click listener that hands its captured values and the clicked view to
 * AlertaRaftActivity.alegeLocatie. The Ref holders are shared, so writes made through them are seen
 * by every holder of the same Ref.
 */
internal class AlertaRaftAlegeLocatie(
    private val ales: Ref.ObjectRef<String>,
    private val code: String,
    private val row: LinearLayout,
    private val container: LinearLayout,
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val activity: AlertaRaftActivity,
    private val scanate: ArrayList<String>,
    private val id: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val dialog: AlertDialog,
    private val cerute: Int,
    private val nematurScanat: Ref.BooleanRef
) : View.OnClickListener {

    override fun onClick(it: View) {
        // The Ref holders are passed as holders, not as their current contents. alegeLocatie
        // therefore reads whatever they hold at click time and can write back through them.
        AlertaRaftActivity.alegeLocatie(ales, code, row, container, locatii, activity, scanate, id, redeseneaza, luate, dialog, cerute, nematurScanat, it)
    }
}
