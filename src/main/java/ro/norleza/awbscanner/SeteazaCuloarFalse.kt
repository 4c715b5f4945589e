package ro.norleza.awbscanner

internal class SeteazaCuloarFalse(private val cul: Boolean, private val activity: AlertaRaftActivity) {
    operator fun invoke() {
        // Calls seteazaCuloar only when cul is true, so there is no redundant update.
        if (cul) activity.seteazaCuloar(false)
    }

}
