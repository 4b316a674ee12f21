/*
 * Immutable record of a named location with coordinates, its sector samples and a free-text note.
 */
package app.brabevik;

import java.util.List;

public final class CellSpec {
    public final String name;
    public final double lat;
    public final double lon;
    /**
     * The list is stored as given.
     */
    public final List<SectorSample> towers;
    public final String note;

    public CellSpec(String name, double lat, double lon, List<SectorSample> towers, String note) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.towers = towers;
        this.note = note;
    }
}
