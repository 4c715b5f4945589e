/*
 * Row action for the all-stores sheet: closes the sheet, selects the store code in locSt.first,
 * then scrolls to its logo.
 */
package ro.norleza.awbscanner

import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.Pair

internal class ArataToateAction(private val dialog: BottomSheetDialog, private val act: StoreBrowseActivity, private val locSt: Pair<String, Int>) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        act.select(locSt.first)
        act.aduInVedere()
    }
}
