package app.brabevik;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable reading. net, tech and the neighbour list must be non-null, while lat, lon, rssi and
 * prach may be null.
 */
public final class CellSnapshot2 {
    public final int cellId;
    public final int ci;
    public final double distanceM;
    public final int earfcn;
    public final int enb;
    public final Double lat;
    public final Double lon;
    public final List neighbours;
    public final String net;
    public final int pci;
    public final Integer prach;
    public final int radiusM;
    public final Integer rssi;
    public final String tech;
    public final long timestamp;

    public CellSnapshot2(long timestamp, Double lat, Double lon, String net, String tech, int pci, int earfcn, int ci, int enb, int cellId, int radiusM, double distanceM, List neighbours, Integer rssi, Integer prach) {
        Intrinsics.checkNotNullParameter(net, "net");
        Intrinsics.checkNotNullParameter(tech, "tech");
        // The failure message names the parameter "neigh", not "neighbours".
        Intrinsics.checkNotNullParameter(neighbours, "neigh");
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.net = net;
        this.tech = tech;
        this.pci = pci;
        this.earfcn = earfcn;
        this.ci = ci;
        this.enb = enb;
        this.cellId = cellId;
        this.radiusM = radiusM;
        this.distanceM = distanceM;
        this.neighbours = neighbours;
        this.rssi = rssi;
        this.prach = prach;
    }

    public final Double getLat() {
        return this.lat;
    }

    public final Double getLon() {
        return this.lon;
    }
}
