/*
 * Immutable value key combining a name with a latitude and longitude, where all three must match
 * for equality.
 */
package app.brabevik;

import java.util.Objects;

public final class  LocationKey{

    public final String name;
    public final double lat;
    public final double lon;

    public LocationKey(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "Key(name="+this.name+", lat="+this.lat+", lon="+this.lon+')';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationKey)) return false;
        LocationKey r = (LocationKey) o;
        if (!Objects.equals(this.name, r.name)) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(this.lat, r.lat) != 0) {
            return false;
        }
        return Double.compare(this.lon, r.lon) == 0;
    }

    @Override
    public int hashCode() {
        // Requires a non-null name, since name.hashCode() is called directly even though equals
        // accepts null names.
        return Double.hashCode(this.lon) + ViewUtilsKt.hashDoubleWithSeed(this.lat, this.name.hashCode() * 31, 31);
    }
}
