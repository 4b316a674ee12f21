package app.brabevik;

// Raw coverage sample: signal values and throughput.
public final class RawSample {
    /**
     * Same fields as Sample2, but equality and hashing use object identity.
     */
    public final int rsrp;
    public final int sinr;
    public final double mbps;

    public RawSample(double mbps, int rsrp, int sinr) {
        this.rsrp = rsrp;
        this.sinr = sinr;
        this.mbps = mbps;
    }
}
