package app.brabevik;

/**
 * One cell together with the position and RSRP of a single reading.
 */
public final class CellReading {
    public final CellInfo2 cell;
    public final double lat;
    public final double lon;
    public final int rsrp;

    public CellReading(CellInfo2 cell, double lat, double lon, int rsrp) {
        this.cell = cell;
        this.lat = lat;
        this.lon = lon;
        this.rsrp = rsrp;
    }
}
