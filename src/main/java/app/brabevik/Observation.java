package app.brabevik;

/** A measured RSRP at a place, assigned to the cell that served it; used to fit the propagation model. */
public final class Observation {
    public final CellInfo2 cell;
    public final double lat;
    public final double lon;
    public final int rsrp;

    public Observation(CellInfo2 cell, double lat, double lon, int rsrp) {
        this.cell = cell;
        this.lat = lat;
        this.lon = lon;
        this.rsrp = rsrp;
    }
}
