package app.brabevik;

/** One cell measurement: PCI, channel number and two optional levels. */
public final class Measurement2 {
    public final int pci;
    public final int earfcn;
    /**
     * Either level may be null.
     */
    public final Double rsrp;
    public final Double rsrq;
    public Measurement2(int pci, int earfcn, Double rsrp, Double rsrq) {
        this.pci = pci;
        this.earfcn = earfcn;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
    }
}
