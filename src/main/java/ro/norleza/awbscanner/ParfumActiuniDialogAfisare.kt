/*
 * Dialog show listener that passes ParfumActiuni.laAfisare the shown dialog interface and
 * everything it captured: the form fields, the shared brand and type holders, the code, the
 * location, the cap and flac values and the error view.
 */
package ro.norleza.awbscanner

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class ParfumActiuniDialogAfisare(
    private val dlg: AlertDialog,
    private val fParfum: EditText,
    private val fCap: EditText,
    private val fFlac: EditText,
    private val fBuc: EditText,
    private val brand: Ref.ObjectRef<String>,
    private val codDat: String,
    private val cod: String,
    private val tip: Ref.ObjectRef<String>,
    private val loc: String,
    private val cap: Int,
    private val flac: Int,
    private val parfum: ParfumActiuni,
    private val eroareTv: TextView,
    private val locNume: String
) : DialogInterface.OnShowListener {

    /**
     * This runs each time the dialog is shown. Brand and type are shared holders, so it passes
     * their current values, not the ones present at construction.
     */
    override fun onShow(di: DialogInterface?) {
        ParfumActiuni.laAfisare(this.dlg, this.fParfum, this.fCap, this.fFlac, this.fBuc, this.brand, this.codDat, this.cod, this.tip, this.loc, this.cap, this.flac, this.parfum, this.eroareTv, this.locNume, di)
    }
}
