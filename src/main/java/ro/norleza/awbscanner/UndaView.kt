/*
 * Draws a waveform from precomputed 8-bit peaks, mapping between pixels and milliseconds through a
 * visible window: either the whole file or a fixed-width slice that scrolls to keep the selection
 * start inside it. startFereastra and lungimeFereastra define that window, and xLaMs, msLaX,
 * onTouchEvent and onDraw all go through them, so touch and drawing share one mapping. Touches
 * report a clamped position through onAtins, while the selection and playhead fields are set from
 * outside and redraw when changed. varf caches the scaling peak and is reset whenever peaks is
 * replaced.
 */
package ro.norleza.awbscanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

/**
 * Formă de undă din peak-uri pre-calculate + indicatori verticali pentru
 * selecție / redare / marcaj ansamblu.
 */
class UndaView(ctx: Context) : View(ctx) {
    /** peak-uri grupate câte [perSec] pe secundă, 8 biți per punct. */
    var peaks: ByteArray = ByteArray(0)
        set(v) { field = v; varf = 0; invalidate() }
    /**
     * A position in ms becomes a peak index as ms * perSec / 1000; at 50, 2500 ms gives index 125.
     */
    var perSec: Int = 50
    var durataMs: Long = 0L
    /** lățimea ferestrei (zoom) în ms; dacă durata nu o depășește ⇒ afișează tot fișierul. */
    var fereastraMs: Long = 6000L
    /** dacă true, afișează tot fișierul (marcare ansamblu); altfel derulează. */
    var ansamblu: Boolean = false

    var selStartMs: Long = 0L
        set(v) { field = v; invalidate() }
    var selDurataMs: Long = 1000L
        set(v) { field = v; invalidate() }

    /** apelat cu poziția atinsă, în ms */
    var onAtins: ((Long) -> Unit)? = null

    /* --- poziția redării (playhead) — setată din exterior, fără callback --- */
    var redareMs: Long = -1L
        set(v) { field = v; invalidate() }

    /* --- marcaj ansamblu vizibil pe tot fișierul --- */
    var marcajStart: Long = 0L
    var marcajLung: Long = 0L

    /**
     * Peak value drawn at full half-height: the largest peak but at least 8, computed lazily in
     * onDraw; zero means it must be recomputed.
     */
    private var varf = 0

    private val pBara = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1.5f }
    private val pSel = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pSelBara = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1.5f }
    private val pLinie = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f }
    private val pMijloc = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f }
    private val pGol = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 34f
        isFakeBoldText = false }

    /** Începutul ferestrei derulate, urmărește selecția în modul fereastră. */
    private var winStart: Long = -1L

    /**
     * Also updates winStart as a side effect, so every mapping call can scroll the window.
     */
    private fun startFereastra(): Long {
        if (ansamblu || durataMs <= fereastraMs) return 0L
        val maxStart = (durataMs - fereastraMs).coerceAtLeast(0L)
        // On first use the window starts a third of its width before the selection: width 6000 and
        // selection at 10000 give 8000.
        if (winStart < 0L) winStart = (selStartMs - fereastraMs / 3).coerceIn(0L, maxStart)
        // garantează că selecția rămâne în fereastră; altfel derulează cu selecția
        val ofs = selStartMs - winStart
        // With a 6000 ms window the selection start must stay between 1000 and 5000 ms past
        // winStart; at 14000 with winStart 8000 the offset is 6000, so winStart moves to 9000.
        val marginStanga = fereastraMs / 6
        val marginDreapta = fereastraMs - fereastraMs / 6
        when {
            ofs < marginStanga -> winStart = (selStartMs - marginStanga).coerceIn(0L, maxStart)
            ofs > marginDreapta -> winStart = (selStartMs - marginDreapta).coerceIn(0L, maxStart)
        }
        return winStart
    }

    /** interval vizibil [start, lungime] în ms. */
    fun fereastraVizibila(): Pair<Long, Long> = startFereastra() to lungimeFereastra()

    /**
     * Kept at least 1 so the mapping functions never divide by zero.
     */
    private fun lungimeFereastra(): Long =
        if (ansamblu || durataMs <= fereastraMs) durataMs.coerceAtLeast(1L) else fereastraMs

    private fun msLaX(x: Float): Long {
        // Width is at least 1 so an unlaid-out view does not divide by zero.
        val w = width.coerceAtLeast(1)
        return startFereastra() + (lungimeFereastra() * x / w).toLong()
    }

    private fun xLaMs(ms: Long): Float {
        val w = width.toFloat()
        return (ms - startFereastra()).toFloat() / lungimeFereastra() * w
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Without peaks the touch is not consumed and passes on.
        if (peaks.isEmpty()) return false
        when (e.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Stops a scrolling parent from taking over the gesture while dragging.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The reported position is clamped to 0 up to one ms before the end.
                onAtins?.invoke(msLaX(e.x).coerceIn(0L, durataMs.coerceAtLeast(1L) - 1))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun onDraw(c: Canvas) {
        val w = width
        val h = height.toFloat()
        val mid = h / 2
        pBara.color = Pal.c(R.color.textSub)
        pMijloc.color = Pal.c(R.color.line)
        // Keeps the RGB of the colour and replaces its alpha with 0x3A for a translucent fill.
        pSel.color = (Pal.c(R.color.blueDeep) and 0xffffff) or 0x3A000000
        pSelBara.color = Pal.c(R.color.blueDeep)
        pLinie.color = Pal.c(R.color.text)
        c.drawLine(0f, mid, w.toFloat(), mid, pMijloc)
        if (peaks.isEmpty() || durataMs <= 0L) {
            pGol.color = Pal.c(R.color.textFaint)
            c.drawText("—", w / 2f - 10f, mid + 12f, pGol)
            return
        }
        if (varf == 0) varf = max(8, peaks.maxOf { it.toInt() and 0xFF })
        val ws = startFereastra()
        val win = lungimeFereastra()
        val s0 = selStartMs
        val s1 = selStartMs + selDurataMs
        /* fundal selecție */
        val xs = xLaMs(s0); val xe = xLaMs(s1)
        if (xe > 0 && xs < w) c.drawRect(RectF(xs.coerceAtLeast(0f), 0f, xe.coerceAtMost(w.toFloat()), h), pSel)
        /* barele: maximul peak-urilor acoperite de fiecare pixel */
        for (px in 0 until w) {
            // Each pixel covers its own ms range: with width 600, a 6000 ms window and ws 0, pixel
            // 10 covers 100 to 110 ms.
            val msPx = ws + px * win / w
            val msPx2 = ws + (px + 1) * win / w
            val i0 = (msPx * perSec / 1000).toInt()
            // When zoomed past one peak per pixel both ends fall on the same index, so i1 is
            // forced to i0 + 1 (index 5 gives 5 to 6) and each pixel reads at least one peak.
            val i1 = (msPx2 * perSec / 1000).toInt().let { if (it > i0) it else i0 + 1 }
            var pk = 0
            var i = i0.coerceAtLeast(0)
            // Past the end of the data the loop stops and the remaining pixels stay blank.
            if (i >= peaks.size) break
            while (i < i1 && i < peaks.size) {
                val v = peaks[i].toInt() and 0xFF
                if (v > pk) pk = v
                i++
            }
            val amp = (pk.toFloat() / varf.toFloat()).coerceAtMost(1f)
            val bh = amp * (mid - 2f)
            // A bar is highlighted when its pixel's start time falls inside the half-open
            // selection range.
            val col = if (msPx in s0 until s1) pSelBara else pBara
            c.drawLine(px.toFloat(), mid - bh, px.toFloat(), mid + bh, col)
        }
        /* începutul selecției */
        if (xs in -2f..(w + 2f)) c.drawLine(xs, 0f, xs, h, pSelBara)
        /* playhead */
        if (redareMs >= 0) {
            val xr = xLaMs(redareMs)
            if (xr in 0f..w.toFloat()) c.drawLine(xr, 0f, xr, h, pLinie)
        }
        /* marcaj ansamblu: chenar când marcajul nu acoperă tot fișierul */
        if (ansamblu && marcajLung > 0 && durataMs > marcajLung) {
            // The mark is clamped to the file so its outline stays within the file's extent.
            val ms = marcajStart.coerceIn(0L, durataMs)
            val me = (marcajStart + marcajLung).coerceIn(0L, durataMs)
            val ox = xLaMs(ms); val ox2 = xLaMs(me)
            pMijloc.color = Pal.c(R.color.text)
            c.drawLine(ox, 1f, ox2, 1f, pMijloc); c.drawLine(ox, h - 1, ox2, h - 1, pMijloc)
            c.drawLine(ox, 1f, ox, h - 1, pMijloc); c.drawLine(ox2, 1f, ox2, h - 1, pMijloc)
        }
    }
}
