/*
 * A one-Boolean callback that rebuilds MainActivity's today view, skipping the rebuild once the
 * activity is finishing or destroyed, so no views are touched on a dead screen.
 */
package ro.norleza.awbscanner

internal class BreakerLucrulDeAzi(
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    /**
     * deschis is ignored. The view is rebuilt on any outcome if the activity is alive.
     */
    override fun invoke(deschis: Boolean) {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.construiesteLucrulDeAzi()
                }
    }
}
