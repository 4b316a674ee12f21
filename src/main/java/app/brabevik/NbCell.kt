package app.brabevik

/**
 * A neighbour cell in the PCI-conflict check: PCI, channel, level and, where the platform gives
 * them, LTE cell id, TAC and NR cell identity (Int.MAX_VALUE / -1 when unknown).
 */
data class NbCell(val pci: Int, val earfcn: Int, val rsrp: Int, val ci: Int, val tac: Int, val nci: Long)
