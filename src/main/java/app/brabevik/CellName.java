/*
 * Pairs a carrier number with a display name. Equality, hashing and the text form use only the
 * name, so earfcn plays no part in lookups.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

/** A numbered carrier with its display name; it equals a string of the same name. */
public final class CellName {
    public final int earfcn;
    public final String name;

    public CellName(int earfcn, String name) {
        this.earfcn = earfcn;
        this.name   = name;
    }

    @Override
    public final boolean equals(Object o) {
        boolean b = o instanceof CellName;
        String s = this.name;
        if (b && Intrinsics.areEqual(((CellName) o).name, s)) {
            return true;
        }
        if (o instanceof String) {
            return Intrinsics.areEqual(o, s);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashing only the name matches equals. Two entries with the same name but different
        // earfcn are equal and share one hash.
        return this.name.hashCode();
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
