package ro.norleza.awbscanner

internal class BarTabIstoricOn(private val activity: AlertaRaftActivity) {
    operator fun invoke() {
        // Reloads only on a real switch, so repeated taps do nothing.
        if (activity.istoric) {
            activity.istoric = false
            activity.incarca()
        }
    }

}
