/*
 * Bundles one time-stamped cell reading into public final fields that only the constructor sets.
 * Only lat and lon also have getters, and these return the boxed value, so a reading without a
 * position shows as null.
 */
package app.brabevik;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable reading. net, tech and the neighbour list must be non-null, while lat, lon, txDbm and
 * prach may be null.
 */
public final class CellSnapshot2 {
    public final int rsrq;
    public final int band;
    public final double rxMbps;
    public final int earfcn;
    public final int rsrp;
    public final Double lat;
    public final Double lon;
    /**
     * Raw List with no fixed element type, holding the same reference the caller passed.
     */
    public final List neighbours;
    public final String net;
    public final int pci;
    public final Integer prach;
    public final int sinr;
    public final Integer txDbm;
    public final String tech;
    public final long timestamp;

    /**
     * A null net, tech or neighbours throws before any field is assigned. The neighbours check
     * reports the parameter under the name "neigh".
     */
    public CellSnapshot2(long timestamp, Double lat, Double lon, String net, String tech, int pci, int earfcn, int band, int rsrp, int rsrq, int sinr, double rxMbps, List neighbours, Integer txDbm, Integer prach) {
        Intrinsics.checkNotNullParameter(net, "net");
        Intrinsics.checkNotNullParameter(tech, "tech");
        Intrinsics.checkNotNullParameter(neighbours, "neigh");
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.net = net;
        this.tech = tech;
        this.pci = pci;
        this.earfcn = earfcn;
        this.band = band;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.sinr = sinr;
        this.rxMbps = rxMbps;
        this.neighbours = neighbours;
        this.txDbm = txDbm;
        this.prach = prach;
    }

    /**
     * Returns null when the reading has no latitude, and unboxing that result to a double throws
     * NullPointerException.
     */
    public final Double getLat() {
        return this.lat;
    }

    public final Double getLon() {
        return this.lon;
    }
}
