package ro.norleza.awbscanner

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import java.util.Locale

import org.json.JSONObject

internal class WireRowGestureListener(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val key: String,
    private val total: Int,
    private val sku: String,
    private val container: View,
    private val badge: android.widget.TextView,
    private val qtyStr: String
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Returning true claims the gesture so tap, long-press and fling still arrive.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    // tap → add 1 (long-press resets this line; swipe-left too). Filled → fisa.
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // RETUR: meniul de retur pentru produs (nu pick)
        if (activity.isReturn) { activity.returnItemMenu(item); return true }
        // comanda pregatita → randul nu mai numara, atingerea nu adauga +1
        if (!activity.comandaEPregatita()) {
            val cur = activity.pickedQty[key] ?: 0
            // A full line skips counting and falls through to the already-taken path.
            if (cur < total) {
                val before = activity.pickedQty[key] ?: 0
                val now = activity.bump(key, total)
                // ok sounds only when the line reaches total; partial counts warn.
                if (now >= total) Feedback.ok(activity) else Feedback.warn(activity)
                activity.wireRowPaint(key, total, container, badge, qtyStr)
                activity.persistPick(key, now)
                activity.updateProgress()
                activity.warnIfSuspect(item, sku)
                // deductie automata din raft, doar pe picking si doar daca
                // s-a adaugat ceva
                if (!activity.isReturn && now > before) activity.autoDeductShelf(item, sku)
                activity.maybeAutoComplete()
                return true
            }
        }
        // deja plin sau comanda pregatita → fara pick
        val lo = activity.lastOrder
        // Parfum orders warn on a full line instead of opening the fisa.
        if (lo != null && lo.optBoolean("parfum")) {
            Feedback.warn(activity)
            activity.toast("${sku.uppercase(Locale.ROOT)} — luat deja ($total din $total)")
            return true
        }
        activity.deschideFisa(item, sku); return true
    }

    override fun onLongPress(e: MotionEvent) {
        activity.wireRowResetLine(key, sku, total, container, badge, qtyStr)
    }

    // swipe-left pe rand → reseteaza linia (long-press ramane fallback)
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
        // Leftward travel must exceed 56 dp and be mostly horizontal: with vy 1000, |vx| must
        // exceed 1500.
        if (e1 != null && (e1.x - e2.x) > activity.dp(56) && Math.abs(vx) > Math.abs(vy) * 1.5f) {
            activity.wireRowResetLine(key, sku, total, container, badge, qtyStr); return true
        }
        return false
    }
}
