package ro.norleza.awbscanner

internal class CardStatieCallback(private val activity: MenuActivity, private val canLoc: Boolean) : (String) -> Unit {
    /**
     * The path is ignored; every call rebuilds the whole menu.
     */
    override fun invoke(path: String) { activity.buildMenu(canLoc) }
}
