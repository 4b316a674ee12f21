package app.brabevik

/**
 * One located track point for the sector analysis: the serving cell (PCI, channel, RSRP) and the
 * neighbours heard, each as (PCI, channel, RSRP).
 */
data class CellScan(
    val lat: Double,
    val lon: Double,
    val servingPci: Int,
    val servingEarfcn: Int,
    val servingRsrp: Int,
    val neighbors: List<Triple<Int, Int, Int>>,
)
