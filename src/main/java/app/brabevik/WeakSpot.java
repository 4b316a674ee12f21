package app.brabevik;

/** One of the weakest located readings of a recording (see DriveTestReport.weakSpots). */
public final class WeakSpot {
    public final double lat;
    public final double lon;
    public final int rsrp;
    public final int pci;
    public final long timeMs;

    public WeakSpot(double lat, double lon, int rsrp, int pci, long timeMs) {
        this.lat = lat;
        this.lon = lon;
        this.rsrp = rsrp;
        this.pci = pci;
        this.timeMs = timeMs;
    }
}
