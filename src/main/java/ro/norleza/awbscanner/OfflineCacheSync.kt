package ro.norleza.awbscanner

internal class OfflineCacheSync(
    private val doCat: Boolean,
    private val activity: MainActivity,
    private val now: Long,
    private val doOrd: Boolean
) : () -> Unit {
    override fun invoke() {
        // A throwing or false sync keeps the old timestamp, so the next run retries it.
        if (doCat && runCatching { Offline.syncCatalog(activity) }.getOrDefault(false))
            activity.lastCatalogSync = now
        if (doOrd && runCatching { Offline.syncOrders(activity, 3) }.getOrDefault(false))
            activity.lastOrdersSync = now
    }
}
