package app.brabevik

/**
 * One inter-frequency carrier of the SIB5 reselection ladder: its EARFCN, reselection priority
 * (-1 when not given) and thresholds in dB (threshX-High, threshX-Low, q-RxLevMin, already
 * doubled to dB / dBm as the SIB encodes them in 2 dB steps).
 */
data class LadderEntry(
    @JvmField val earfcn: Long,
    @JvmField val priority: Int,
    @JvmField val threshHigh: Int,
    @JvmField val threshLow: Int,
    @JvmField val qRxLevMin: Int,
)
