package app.brabevik;

import java.util.List;

/** The MapMarkers that HandoverMarkers found in one recording. */
public final class MarkerSet {
    public final List<MapMarker> markers;

    public MarkerSet(List<MapMarker> markers) {
        this.markers = markers;
    }
}
