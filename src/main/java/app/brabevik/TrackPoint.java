/*
 * Holds one immutable track point: position, altitude and time; integer cell and signal values; a
 * segment-start flag; a list of VisibleCell entries; and the fields ta and ci. The
 * thirteen-argument constructor picks ecNo using a mask bit, gives neigh, ta and ci fixed
 * defaults, and delegates to the full constructor. equals, hashCode and toString each cover every
 * field in declaration order.
 */
package app.brabevik;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** One field track point with cell data. */
public final class TrackPoint {
    public final double lat;
    public final double lon;
    public final double alt;
    public final long timeMs;
    public final int pci;
    public final int rsrp;
    public final int rsrq;
    public final int sinr;
    public final int gen;
    public final int band;
    public final boolean newSegment;
    public final int ecNo;     // Integer.MAX_VALUE by default
    public final List<VisibleCell> neigh;
    public final int ta;       // Integer.MAX_VALUE by default
    public final String ci;    // "" by default

    /**
     * Only bit 2048 of defaultsMask is read, and when it is set ecNo is replaced by
     * Integer.MAX_VALUE. For example, ecNo -12 stores MAX_VALUE with mask 2048 or 2049, but stores
     * -12 with mask 0. neigh becomes Collections.emptyList(), which cannot be modified.
     */
    public TrackPoint(double lat, double lon, double alt, long timeMs, int pci, int rsrp, int rsrq, int sinr, int gen, int band, boolean newSegment, int ecNo, int defaultsMask) {
        this(lat, lon, alt, timeMs, pci, rsrp, rsrq, sinr, gen, band, newSegment, (defaultsMask & 2048) != 0 ? Integer.MAX_VALUE : ecNo, Collections.emptyList(), Integer.MAX_VALUE, "");
    }

    /**
     * Stores every argument as given, with no null checks on neigh or ci, although hashCode needs
     * both to be non-null.
     */
    public TrackPoint(double lat, double lon, double alt, long timeMs, int pci, int rsrp, int rsrq, int sinr, int gen, int band, boolean newSegment, int ecNo, List<VisibleCell> neigh, int ta, String ci) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.timeMs = timeMs;
        this.pci = pci;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
        this.sinr = sinr;
        this.gen = gen;
        this.band = band;
        this.newSegment = newSegment;
        this.ecNo = ecNo;
        this.neigh = neigh;
        this.ta = ta;
        this.ci = ci;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackPoint)) {
            return false;
        }
        TrackPoint trackPoint = (TrackPoint) obj;
        // Double.compare makes NaN equal to NaN and separates 0.0 from -0.0 for lat, lon and alt.
        // neigh and ci use Objects.equals, so a null in either still compares without throwing.
        return Double.compare(this.lat, trackPoint.lat) == 0 && Double.compare(this.lon, trackPoint.lon) == 0 && Double.compare(this.alt, trackPoint.alt) == 0 && this.timeMs == trackPoint.timeMs && this.pci == trackPoint.pci && this.rsrp == trackPoint.rsrp && this.rsrq == trackPoint.rsrq && this.sinr == trackPoint.sinr && this.gen == trackPoint.gen && this.band == trackPoint.band && this.newSegment == trackPoint.newSegment && this.ecNo == trackPoint.ecNo && Objects.equals(this.neigh, trackPoint.neigh) && this.ta == trackPoint.ta && Objects.equals(this.ci, trackPoint.ci);
    }

    @Override
    public final int hashCode() {
        // Folds the fields from lat to ci in declaration order with a multiplier of 31 through the
        // ViewUtilsKt helpers, and calls neigh.hashCode() and ci.hashCode() directly.
        return this.ci.hashCode() + ViewUtilsKt.hashIntWithSeed(this.ta, (this.neigh.hashCode() + ViewUtilsKt.hashIntWithSeed(this.ecNo, (Boolean.hashCode(this.newSegment) + ViewUtilsKt.hashIntWithSeed(this.band, ViewUtilsKt.hashIntWithSeed(this.gen, ViewUtilsKt.hashIntWithSeed(this.sinr, ViewUtilsKt.hashIntWithSeed(this.rsrq, ViewUtilsKt.hashIntWithSeed(this.rsrp, ViewUtilsKt.hashIntWithSeed(this.pci, (Long.hashCode(this.timeMs) + ViewUtilsKt.hashDoubleWithSeed(this.alt, ViewUtilsKt.hashDoubleWithSeed(this.lon, Double.hashCode(this.lat) * 31, 31), 31)) * 31, 31), 31), 31), 31), 31), 31)) * 31, 31)) * 31, 31);
    }

    /**
     * Lists every field as name=value in declaration order, using the list's own toString for
     * neigh.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("TrackPoint(lat=");
        sb.append(this.lat);
        sb.append(", lon=");
        sb.append(this.lon);
        sb.append(", alt=");
        sb.append(this.alt);
        sb.append(", timeMs=");
        sb.append(this.timeMs);
        sb.append(", pci=");
        sb.append(this.pci);
        sb.append(", rsrp=");
        sb.append(this.rsrp);
        sb.append(", rsrq=");
        sb.append(this.rsrq);
        sb.append(", sinr=");
        sb.append(this.sinr);
        sb.append(", gen=");
        sb.append(this.gen);
        sb.append(", band=");
        sb.append(this.band);
        sb.append(", newSegment=");
        sb.append(this.newSegment);
        sb.append(", ecNo=");
        sb.append(this.ecNo);
        sb.append(", neigh=");
        sb.append(this.neigh);
        sb.append(", ta=");
        sb.append(this.ta);
        sb.append(", ci=");
        sb.append(this.ci);
        sb.append(')');
        return sb.toString();
    }
}
