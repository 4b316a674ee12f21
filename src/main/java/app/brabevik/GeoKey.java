/*
 * Value key made of a name and a latitude/longitude pair, with equality, hashing and a readable
 * form built field by field so it can serve as a key in hash maps and sets.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

public final class GeoKey {
    public final String name;
    public final double latitude;
    public final double longitude;

    public GeoKey(String name, double latitude, double longitude) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoKey)) {
            return false;
        }
        GeoKey geoKey = (GeoKey) obj;
        if (Intrinsics.areEqual(this.name, geoKey.name)) {
            double ownLat = this.latitude;
            double otherLat = geoKey.latitude;
            // Double.compare rather than == makes NaN equal to NaN and tells 0.0 from -0.0, the
            // same rule Double.hashCode follows, so keys equal here hash alike on longitude.
            if (Double.compare(ownLat, otherLat) == 0) {
                double ownLon = this.longitude;
                if (Double.compare(ownLon, geoKey.longitude) == 0) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        int hashCode;
        // The name hash times 31 seeds the latitude step, and the longitude hash is then added on
        // at the end without a further multiply.
        int seed = this.name.hashCode() * 31;
        int combined = ViewUtilsKt.hashDoubleWithSeed(this.latitude, seed, 31);
        hashCode = Double.hashCode(this.longitude);
        return combined + hashCode;
    }

    @Override
    public final String toString() {
        return "Key(name=" + this.name + ", lat=" + this.latitude + ", lon=" + this.longitude + ")";
    }
}
