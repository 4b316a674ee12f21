package app.brabevik;

/** One square of the live RSRP heat map: centre, mean RSRP and the number of samples averaged. */
public final class HeatCell {
    public final double lat;
    public final double lon;
    public final double rsrp;
    public final int count;

    public HeatCell(double lat, double lon, double rsrp, int count) {
        this.lat = lat;
        this.lon = lon;
        this.rsrp = rsrp;
        this.count = count;
    }
}
