/*
 * Backs a plain list of strings where each row's enabled state comes from the same position in
 * activeFlags, so disabled rows ignore clicks and are drawn in a fainter color.
 */
package ro.norleza.awbscanner

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class AlegeDinListaAdapter(activity: EticheteListaActivity, list: List<String>, private val activeFlags: List<Boolean>) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list) {
    override fun isEnabled(position: Int): Boolean {
        // activeFlags must be at least as long as the list, or later positions throw.
        return activeFlags[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = super.getView(position, convertView, parent) as TextView
        val ink = if (activeFlags[position]) R.color.ink1 else R.color.faintDecor
        textView.setTextColor(Pal.c(ink))
        return textView
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }
}
