/*
 * Validates a code scanned in the locations dialog and hands accepted codes to verificaCutie. Its
 * callback, DialogLocatiiScanare, records those codes in the same scanate list.
 */
package ro.norleza.awbscanner

import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class DialogLocatiiCod(
    private val activity: AlertaRaftActivity,
    private val scanate: ArrayList<String>,
    private val id: Int,
    private val nematurScanat: Ref.BooleanRef,
    private val lista: LinearLayout,
    private val redeseneaza: Ref.ObjectRef<() -> Unit>
) : (String) -> Unit {
    override fun invoke(cod0: String) {
            // Normalized before both checks, so " cut-7 " passes the prefix test and matches a
            // CUT-7 already stored in scanate.
            val cod = cod0.trim().uppercase()
            if (!(cod.startsWith("CUT-") || cod.startsWith("PCM-") || cod.startsWith("PCI-"))) {
                activity.toast("Nu e o cutie: $cod")
                return
            }
            // Duplicates are rejected here, before any verificaCutie call is made.
            if (cod in scanate) { activity.toast("$cod e deja scanată"); return }
            activity.verificaCutie(id, cod, DialogLocatiiScanare(nematurScanat, scanate, cod, activity, lista, redeseneaza))
        }
}
