/*
 * Opens the detail screen for a tapped recent entry: the product screen keyed by SKU when isProd
 * is set, otherwise order details given the entry's code, its label as order and its sub as store.
 */
package ro.norleza.awbscanner

import android.content.Intent

internal class RecentCardAction(
    private val isProd: Boolean,
    private val activity: MainActivity,
    private val item: Recents.Item,
) : () -> Unit {
    override fun invoke() {
                if (isProd) {
                    activity.startActivity(Intent(activity, ProductActivity::class.java)
                        .putExtra("sku", item.sku))
                } else {
                    activity.startActivity(Intent(activity, OrderDetailActivity::class.java)
                        .putExtra("code", item.code)
                        .putExtra("order", item.label)
                        .putExtra("store", item.sub))
                }
    }
}
