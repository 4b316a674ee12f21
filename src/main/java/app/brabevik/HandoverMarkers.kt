package app.brabevik

import android.graphics.Color

/**
 * The handover problems of a drive as map markers for the PDF route map: kind 0 late (L), 1 too
 * early (E), 2 wrong cell (W), 3 ping-pong (P), 4 PCI conflict (3), with the audit's colours.
 */
object HandoverMarkers {
    @JvmField
    val COLORS = intArrayOf(
        Color.rgb(230, 60, 70), Color.rgb(255, 150, 0), Color.rgb(150, 70, 200), Color.rgb(240, 220, 0),
        Color.rgb(200, 30, 150))

    @JvmField
    val LABELS = arrayOf("L", "E", "W", "P", "3")

    /** A marker for every located cell change that the handover audit did not find fine. */
    @JvmStatic
    fun analyze(d: DriveTestReport): MarkerSet {
        val markers = ArrayList<MapMarker>()
        val judged = try { CellAnalysis2.analyzeHandovers(d).first } catch (_: Exception) { emptyList() }
        for (b in judged) {
            val kind = when (b.index) { 1 -> 0; 2 -> 1; 3 -> 2; 4 -> 3; else -> -1 }
            if (kind < 0) continue
            val lat = b.technology.lat ?: continue
            val lon = b.technology.lon ?: continue
            markers.add(MapMarker(lat, lon, kind))
        }
        return MarkerSet(markers)
    }
}
