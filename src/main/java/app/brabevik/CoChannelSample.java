package app.brabevik;

/**
 * One same-carrier neighbour heard in a reading: the serving cell pciA against neighbour pciB on
 * earfcn, level = neighbour minus serving RSRP in dB, the serving sinr and rsrp, and valid when
 * the pair is a mod-3 match within 6 dB at a known position.
 */
public final class CoChannelSample {
    public final long timestamp;
    public final double lat;
    public final double lon;
    public final boolean valid;
    public final int pciA;
    public final int pciB;
    public final int earfcn;
    public final int level;
    public final int sinr;
    public final int rsrp;

    public CoChannelSample(long timestamp, double lat, double lon, boolean valid, int pciA, int pciB, int earfcn, int level, int sinr, int rsrp) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.valid = valid;
        this.pciA = pciA;
        this.pciB = pciB;
        this.earfcn = earfcn;
        this.level = level;
        this.sinr = sinr;
        this.rsrp = rsrp;
    }
}
