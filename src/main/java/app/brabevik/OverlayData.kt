package app.brabevik

/**
 * The analysis layer shown on the map: coloured squares (rects), site marks (sites), the legend
 * as (colour, text) pairs and a title (summary). A report fills it and sets loaded; the map draws
 * it while loaded is set.
 */
object OverlayData {
    /** Coloured squares (Metric2 and the like). */
    @JvmField
    @Volatile
    var rects: List<*> = emptyList<Any>()

    /** Point marks (sites, notes). */
    @JvmField
    @Volatile
    var sites: List<*> = emptyList<Any>()

    /** Legend entries, kotlin.Pair(colour, text). */
    @JvmField
    @Volatile
    var legend: List<*> = emptyList<Any>()

    /** Title of the layer. */
    @JvmField
    @Volatile
    var summary: String = ""

    /** True while the layer is shown. */
    @JvmField
    @Volatile
    var loaded: Boolean = false

    /** Replaces the squares (a copy of the list is kept). */
    @JvmStatic
    fun setRects(list: List<*>) {
        rects = ArrayList(list)
    }

    /** Empties the layer and hides it. */
    @JvmStatic
    fun clear() {
        rects = emptyList<Any>()
        sites = emptyList<Any>()
        legend = emptyList<Any>()
        summary = ""
        loaded = false
    }

    /** Same as clear: no layer from an earlier report stays on the map. */
    @JvmStatic
    fun reset() = clear()
}
