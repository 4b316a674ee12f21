package app.brabevik

/**
 * One snapshot of the live serving-cell card (SignalView): generation (2 GSM, 3 WCDMA, 4 LTE,
 * 5 NR), the big level with its label and bar range lo..hi, the technology line, the identity line
 * (PCI, channel, TAC ...), up to three metric tiles, the serving and neighbour cells (an entry may
 * be null) with their column titles, and a PCI-conflict warning ("" when none).
 */
data class LiveSnap(
    @JvmField val generation: Int,
    @JvmField val bigLabel: String,
    @JvmField val big: Int,
    @JvmField val lo: Int,
    @JvmField val hi: Int,
    @JvmField val tech: String,
    @JvmField val ids: String,
    @JvmField val tiles: List<LiveTile>,
    @JvmField val cells: List<LiveCell?>,
    @JvmField val warn: String = "",
    // Without titles the table has the one level column.
    @JvmField val cols: List<String> = listOf(bigLabel),
) {
    /**
     * Java form of the defaults: the warning is not passed and is always ""; mask bit 1024 leaves
     * out cols, which then become the one level column.
     */
    constructor(
        generation: Int, bigLabel: String, big: Int, lo: Int, hi: Int, tech: String, ids: String,
        tiles: List<LiveTile>, cells: List<LiveCell?>, cols: List<String>?, mask: Int,
    ) : this(generation, bigLabel, big, lo, hi, tech, ids, tiles, cells, "",
        if (mask and 1024 != 0 || cols == null) listOf(bigLabel) else cols)
}
