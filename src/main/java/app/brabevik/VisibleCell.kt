package app.brabevik

/** A neighbour cell heard with a reading: PCI, channel, RSRP in dBm and generation (4 LTE, 5 NR). */
data class VisibleCell(
    @JvmField val pci: Int,
    @JvmField val earfcn: Int,
    @JvmField val rsrp: Int,
    @JvmField val kind: Int,
)
