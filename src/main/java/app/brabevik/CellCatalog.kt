package app.brabevik

/**
 * What the signalling capture shares with the rest of the app: the listeners that get every live
 * RRC/NAS message (on the main thread; CellMonitor adds LogRecordMapper(this, 4)), and the RSCP
 * the modem measured for a WCDMA scrambling code.
 */
object CellCatalog {
    @JvmField val listeners: MutableList<(SignalSample2) -> Any?> = java.util.concurrent.CopyOnWriteArrayList()

    /** RSCP (dBm) the modem reported lately for this PSC, or null. */
    @JvmStatic
    fun lookup(psc: Int): Int? = SignallingCapture.getCachedValue(psc)
}
