package ro.norleza.awbscanner

import androidx.appcompat.app.AlertDialog

internal class AnuleazaLuatConfirm(
    private val activity: AlertaRaftActivity,
    private val id: Int,
) : () -> Unit {
    /**
     * anuleazaLuat runs only if the user confirms; "Nu" just closes the dialog.
     */
    override fun invoke() {
        AlertDialog.Builder(activity).setMessage("Anulezi „luat”? Cutiile revin pe raftul de unde le-ai scos, iar cererea revine la tine.")
            .setPositiveButton("Anulează luat") { _, _ -> activity.anuleazaLuat(id) }
            .setNegativeButton("Nu", null).show()
    }

}
