package app.brabevik

import android.graphics.Color

/** Series colours of the report charts and the percentile pick they use. */
object ChartPalette {
    /** Distinct colours, one per series (carrier, band), repeating after the last. */
    @JvmField
    val PALETTE = intArrayOf(
        Color.rgb(230, 25, 75), Color.rgb(60, 180, 75), Color.rgb(0, 130, 200), Color.rgb(245, 130, 48),
        Color.rgb(145, 30, 180), Color.rgb(70, 240, 240), Color.rgb(240, 50, 230), Color.rgb(128, 128, 0))

    /** Value at share p of a sorted list (nearest rank); Int.MAX_VALUE for an empty list. */
    @JvmStatic
    fun pickAt(sorted: List<Int>, p: Double): Int = CellAnalysis2.percentileIntValue(sorted, p)
}
