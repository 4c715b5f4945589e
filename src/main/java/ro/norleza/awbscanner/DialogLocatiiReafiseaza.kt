/*
 * Redraws the locations dialog by calling dialogLocatiiDeseneazaLocatii with the captured shared
 * references. Each call therefore sees the current values of those references.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DialogLocatiiReafiseaza(
    private val lista: LinearLayout,
    private val actiuni: LinearLayout,
    private val locatii: Ref.ObjectRef<List<JSONObject>>,
    private val activity: AlertaRaftActivity,
    private val ales: Ref.ObjectRef<String>,
    private val scanate: ArrayList<String>,
    private val cerute: Int,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>,
    private val luate: Ref.IntRef,
    private val d: AlertDialog,
    private val id: Int,
    private val nematurScanat: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        // The Ref holders themselves are passed, not their contents. Changes to ales, luate or
        // locatii made after construction appear in this redraw.
        AlertaRaftActivity.dialogLocatiiDeseneazaLocatii(
            lista, actiuni, locatii, activity, ales, scanate, cerute, redeseneaza, luate, d, id, nematurScanat
        )
    }
}
