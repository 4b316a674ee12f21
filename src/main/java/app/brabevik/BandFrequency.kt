package app.brabevik

/** Downlink and uplink centre frequency in MHz of a channel, and the band it was found in. */
data class BandFrequency(val downlinkMhz: Double, val uplinkMhz: Double, val band: Int)
