/*
 * Zero-argument callback that submits the manual form through formularManualTrimiteFormular. It
 * passes the error view, the shared brand and type holders, the perfume, cap, flac and piece
 * fields, the code, the location, the parent instance, the adauga and cid holders, the location
 * name and the dialog.
 */
package ro.norleza.awbscanner

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class ParfumActiuniFormularManualTrimite(
    private val eroareTv: TextView,
    private val brand: Ref.ObjectRef<String?>,
    private val fParfum: EditText,
    private val fCap: EditText,
    private val fFlac: EditText,
    private val codDat: String,
    private val fBuc: EditText,
    private val tip: Ref.ObjectRef<String>,
    private val loc: String,
    private val parfum: ParfumActiuni,
    private val adauga: Ref.ObjectRef<View>,
    private val cid: Ref.ObjectRef<String>,
    private val locNume: String,
    private val dlg: AlertDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        ParfumActiuni.formularManualTrimiteFormular(this.eroareTv, this.brand, this.fParfum, this.fCap, this.fFlac, this.codDat, this.fBuc, this.tip, this.loc, this.parfum, this.adauga, this.cid, this.locNume, this.dlg)
    }
}
