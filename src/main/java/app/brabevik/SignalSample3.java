/*
 * Carries one sample as an immutable record: a long t, a position whose boxed lat and lon may hold
 * null, a PCI and signal integers, network and technology text, a throughput double and a key
 * string. Every field is set once in the constructor.
 */
package app.brabevik;

/** One timed signal sample with position, cell and throughput. */
public final class SignalSample3 {
    public final long t;
    public final Double lat;
    public final Double lon;
    public final int pci;
    public final String net;
    public final int rsrp;
    public final int rsrq;
    public final int sinr;
    public final String tech;
    public final double mbps;
    public final String key;

    public SignalSample3(long t, Double lat, Double lon, int pci, String net, int rsrp, int rsrq, int sinr, String tech, double mbps, String key) {
        this.t = t;
        this.lat = lat;
        this.lon = lon;
        this.pci = pci;
        this.net = net;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.sinr = sinr;
        this.tech = tech;
        this.mbps = mbps;
        this.key = key;
    }
}
