/*
 * Holds two Site references and a double d as an immutable value whose equality, hash and text
 * form all use all three fields.
 */
package app.brabevik;

import java.util.Objects;

/** A clash between two sites. */
public final class Clash {
    public final Site a;
    public final Site b;
    public final double d;

    public Clash(Site site, Site site2, double d) {
        this.a = site;
        this.b = site2;
        this.d = d;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Clash)) {
                return false;
            }
            Clash clash = (Clash) obj;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so two
            // clashes with NaN in d still compare equal.
            if (!Objects.equals(this.a, clash.a) || !Objects.equals(this.b, clash.b) || Double.compare(this.d, clash.d) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on a and b directly, so both must be non-null before a Clash is hashed or
        // put in a hash-based collection.
        return Double.hashCode(this.d) + ((this.b.hashCode() + (this.a.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Clash(a=" + this.a + ", b=" + this.b + ", d=" + this.d + ')';
    }
}
