/*
 * Immutable key that pairs an EARFCN with a band. Equality and hashing cover both fields, so it
 * can group readings in hash maps, and toString gives a Key(earfcn=…, band=…) form.
 */
package app.brabevik;

public final class CellKey2 {
    public final int earfcn;
    public final int band;

    public CellKey2(int earfcn, int band) {
        this.earfcn = earfcn;
        this.band = band;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CellKey2)) return false;
        CellKey2 other = (CellKey2) obj;
        if (this.earfcn != other.earfcn) return false;
        return this.band == other.band;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination, so keys that are equal under equals always
        // hash alike.
        return (Integer.hashCode(this.earfcn) * 31) + Integer.hashCode(this.band);
    }

    @Override
    public final String toString() {
        return ViewUtilsKt.appendIntAndString(new StringBuilder("Key(earfcn=").append(this.earfcn).append(", band="), this.band, ")");
    }
}
