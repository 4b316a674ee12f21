/*
 * Records how one site relates to a position: distance, bearing, angle off the antenna axis and
 * whether it lies in the beam.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;


public final class SiteMatch {
    public final Site site;
    public final float distanceM;
    public final double bearingDeg, offAxisDeg;
    public final boolean inBeam;
    public SiteMatch(Site site, float distanceM, double bearingDeg, double offAxisDeg, boolean inBeam) {
        this.site = site; this.distanceM = distanceM; this.bearingDeg = bearingDeg;
        this.offAxisDeg = offAxisDeg; this.inBeam = inBeam;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SiteMatch)) return false;
        SiteMatch other = (SiteMatch) o;
        if (!Intrinsics.areEqual(site, other.site)) return false;
        if (Float.compare(distanceM, other.distanceM) != 0) return false;
        if (Double.compare(bearingDeg, other.bearingDeg) != 0) return false;
        if (Double.compare(offAxisDeg, other.offAxisDeg) != 0) return false;
        return inBeam == other.inBeam;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order as equals with a multiplier of 31, so equal matches
        // hash alike.
        int result = site.hashCode() * 31;
        result = (Float.hashCode(distanceM) + result) * 31;
        result = ViewUtilsKt.hashDoubleWithSeed(bearingDeg, result, 31);
        result = ViewUtilsKt.hashDoubleWithSeed(offAxisDeg, result, 31);
        return Boolean.hashCode(inBeam) + result;
    }

    @Override
    public final String toString() {
        return "SiteMatch(site=" + site + ", distM=" + distanceM + ", bearingDeg=" + bearingDeg
                + ", offAxisDeg=" + offAxisDeg + ", inBeam=" + inBeam + ")";
    }
}
