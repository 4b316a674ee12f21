package app.brabevik;

/** A record of one cell's signal level at one instant. */
public final class CellSample {
    /**
     * timestamp fixes the instant; pci and earfcn identify the cell.
     */
    public final long timestamp;
    public final int pci;
    public final int earfcn;
    public final int rsrp;
    public final int rsrq;

    public CellSample(long timestamp, int pci, int earfcn, int rsrp, int rsrq) {
        this.timestamp = timestamp;
        this.pci = pci;
        this.earfcn = earfcn;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
    }
}
