package app.brabevik

/** The 30 m squares of the last two-drive comparison (Metric2: centre, size, colour, sign, text). */
object ComparisonResult {
    @JvmField
    @Volatile
    var cells: List<*> = emptyList<Any>()
}
