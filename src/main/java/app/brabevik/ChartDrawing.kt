package app.brabevik

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/** Colours of the dark chart views and their shared drawing helpers. */
object ChartDrawing {
    @JvmField val COLOR_BACKGROUND = Color.rgb(11, 16, 32)
    @JvmField val COLOR_SURFACE = Color.rgb(20, 27, 46)
    @JvmField val COLOR_BORDER = Color.rgb(35, 44, 69)
    @JvmField val COLOR_TEXT = Color.rgb(232, 236, 245)
    @JvmField val COLOR_MUTED = Color.rgb(154, 166, 194)
    @JvmField val COLOR_ACCENT = Color.rgb(61, 214, 245)
    /** Icon background tone. */
    @JvmField val COLOR_BASE = Color.rgb(28, 36, 64)
    @JvmField val COLOR_GREEN = Color.rgb(43, 217, 159)
    @JvmField val COLOR_ORANGE = Color.rgb(255, 138, 61)
    @JvmField val COLOR_RED = Color.rgb(255, 77, 94)
    @JvmField val COLOR_PURPLE = Color.rgb(160, 140, 230)
    /** Network (technology) change events. */
    @JvmField val COLOR_NETWORK = Color.rgb(96, 165, 214)

    /** Five steps from good to bad, as SignalView's quality colours. */
    @JvmField val SEVERITY_COLORS = intArrayOf(
        Color.rgb(43, 217, 159), Color.rgb(166, 224, 74), Color.rgb(245, 197, 66),
        Color.rgb(255, 138, 61), Color.rgb(255, 77, 94))

    /** Fills a round rectangle (the RectF is reused) with the colour; the paint is left in FILL style. */
    @JvmStatic
    fun drawFilledRoundRect(canvas: Canvas, rect: RectF, left: Float, top: Float, right: Float, bottom: Float,
                            radius: Float, paint: Paint, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    /** Outlines a round rectangle with the colour and stroke width; the paint is set back to FILL. */
    @JvmStatic
    fun drawStrokedRoundRect(canvas: Canvas, rect: RectF, left: Float, top: Float, right: Float, bottom: Float,
                             radius: Float, paint: Paint, color: Int, strokeWidth: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = color
        rect.set(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Breaks text into lines no wider than maxWidth with the paint, at most maxLines; the last line
     * ends in "…" when text was left over. Words longer than a line are cut.
     */
    @JvmStatic
    fun wrapLines(text: String, maxWidth: Float, paint: Paint, maxLines: Int): ArrayList<String> {
        val out = ArrayList<String>()
        if (maxLines <= 0) return out
        var line = StringBuilder()
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.toMutableList()
        var i = 0
        while (i < words.size) {
            var word = words[i]
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= maxWidth) {
                line = StringBuilder(candidate); i++; continue
            }
            if (line.isEmpty()) {
                // A single word wider than the line: cut it.
                var n = word.length
                while (n > 1 && paint.measureText(word, 0, n) > maxWidth) n--
                out.add(word.substring(0, n))
                word = word.substring(n)
                if (word.isEmpty()) i++ else words[i] = word
            } else {
                out.add(line.toString()); line = StringBuilder()
            }
            if (out.size == maxLines) break
        }
        if (out.size < maxLines && line.isNotEmpty()) out.add(line.toString())
        else if (out.size == maxLines && (i < words.size || line.isNotEmpty())) {
            var last = out[maxLines - 1]
            while (last.isNotEmpty() && paint.measureText("$last\u2026") > maxWidth) last = last.dropLast(1)
            out[maxLines - 1] = last.trimEnd() + "\u2026"
        }
        return out
    }
}
