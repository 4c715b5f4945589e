package ro.norleza.awbscanner

import android.content.Intent
import androidx.appcompat.app.AlertDialog

/** Fix cod: alegi produsul CORECT, iar codul scanat se leagă de el. */
internal class AskQtyFixCode(
    private val dlg: AlertDialog,
    private val activity: ShelfViewActivity,
    private val scannedCode: String
) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
        // Set before the search screen opens, so it is in place when the pick result returns.
        activity.fixCode = scannedCode
        activity.toast("Alege produsul CORECT — codul se leagă de el")
        activity.pickProduct.launch(Intent(activity, SearchActivity::class.java).putExtra("pick", true))
    }
}
