/*
 * Mutable group of entries under a fixed key, with a rank and azimuth figures.
 */
package app.brabevik;

import java.util.ArrayList;

public final class SiteGroup {
    public int rank;
    public int azimuthDeg;
    public int sectorCount;
    public int azimuthSpreadDeg;
    public final String key;
    public final ArrayList entries;

    public SiteGroup(String key) {
        this.key = key;
        // Starts empty, and only the list's contents change later.
        entries = new ArrayList<>();
    }
}
