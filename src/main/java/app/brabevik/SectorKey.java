/*
 * Immutable key combining a name, a latitude/longitude pair and an azBucket value. It is built for
 * use in hash maps and sets, with equality and hash over all four fields. Two keys are equal only
 * when every field matches exactly, with no tolerance on coordinates.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;


public final class SectorKey {
    public final String sectorName;
    public final double lat;
    public final double lon;
    public final int azBucket;

    public SectorKey(String name, double lat, double lon, int azBucket) {
        // A null name throws at construction, which lets equals and hashCode call methods on
        // sectorName without null checks.
        Intrinsics.checkNotNullParameter(name, "name");
        this.sectorName = name;
        this.lat = lat;
        this.lon = lon;
        this.azBucket = azBucket;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SectorKey)) {
            return false;
        }
        SectorKey sectorKey = (SectorKey) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This keeps equals consistent with Double.hashCode.
        if (!Intrinsics.areEqual(this.sectorName, sectorKey.sectorName) || Double.compare(this.lat, sectorKey.lat) != 0 || Double.compare(this.lon, sectorKey.lon) != 0) {
            return false;
        }
        return this.azBucket == sectorKey.azBucket;
    }

    @Override
    public final int hashCode() {
        // Combines the same four fields as equals with the usual multiplier of 31, so equal keys
        // always hash alike.
        return (((((this.sectorName.hashCode() * 31) + Double.hashCode(this.lat)) * 31) + Double.hashCode(this.lon)) * 31) + Integer.hashCode(this.azBucket);
    }

    @Override
    public final String toString() {
        return "SectorKey(name=" + this.sectorName + ", lat=" + this.lat + ", lon=" + this.lon + ", azBucket=" + this.azBucket + ')';
    }
}
