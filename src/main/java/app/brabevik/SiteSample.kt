package app.brabevik

/**
 * The strongest reading of one PCI near a tower site: the site, RSRP, PCI and channel, and the
 * LTE cell id split into eNB and sector (null when not an LTE reading or no cell id).
 */
data class SiteSample(
    val site: Site,
    val rsrp: Int,
    val pci: Int,
    val earfcn: Int,
    val cellId: Long?,
    val enb: Int?,
    val sector: Int?,
)
