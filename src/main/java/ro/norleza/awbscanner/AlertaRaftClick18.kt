package ro.norleza.awbscanner

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Click listener that hands its captured values and the clicked view to
 * AlertaRaftActivity.onClick18. The Ref holders are shared, so writes made through them are seen
 * by every holder of the same Ref.
 */
internal class AlertaRaftClick18(
    private val refSelected: Ref.ObjectRef<Any?>,
    private val code: String,
    private val row: LinearLayout,
    private val container: LinearLayout,
    private val refCurrent: Ref.ObjectRef<Any?>,
    private val activity: AlertaRaftActivity,
    private val list: java.util.ArrayList<*>,
    private val id: Int,
    private val refTemp: Ref.ObjectRef<Any?>,
    private val refCount: Ref.IntRef,
    private val dialog: AlertDialog,
    private val count: Int,
    private val refFlag: Ref.BooleanRef
) : View.OnClickListener {

    override fun onClick(it: View) {
        AlertaRaftActivity.onClick18(refSelected, code, row, container, refCurrent, activity, list, id, refTemp, refCount, dialog, count, refFlag, it)
    }
}
