package app.brabevik;

/** A lettered disc on the report's route map; kind indexes HandoverMarkers.COLORS and LABELS. */
public final class MapMarker {
    public final double lat;
    public final double lon;
    public final int kind;

    public MapMarker(double lat, double lon, int kind) {
        this.lat = lat;
        this.lon = lon;
        this.kind = kind;
    }
}
