/*
 * Click listener that passes ParfumActiuni.laClic the clicked view and everything it captured: the
 * form fields, the shared brand and type holders, the code, the location values, the dialog and
 * the error view.
 */
package ro.norleza.awbscanner

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

class ParfumActiuniDialogClic(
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
    private val dlg: AlertDialog,
    private val parfum: ParfumActiuni,
    private val eroareTv: TextView,
    private val locNume: String
) : View.OnClickListener {

    /**
     * Brand and tip are read through their holders, so each click sees any selection changed since
     * the listener was made.
     */
    override fun onClick(view: View?) {
        ParfumActiuni.laClic(this.fParfum, this.fCap, this.fFlac, this.fBuc, this.brand, this.codDat, this.cod, this.tip, this.loc, this.cap, this.flac, this.dlg, this.parfum, this.eroareTv, this.locNume, view)
    }
}
