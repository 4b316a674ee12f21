/*
 * Immutable value key for a cell. Two keys are equal exactly when both pci and arfcn match, and
 * hashCode mixes the same two fields, so equal keys always hash alike and the class works as a
 * hash map or set key.
 */
package app.brabevik;

/** Identifies a cell by its PCI and ARFCN. */
public final class CellKey {
    public final int pci;
    public final int arfcn;

    public CellKey(int pci, int arfcn) {
        this.pci = pci;
        this.arfcn = arfcn;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CellKey)) {
            return false;
        }
        CellKey other = (CellKey) o;
        if (pci != other.pci) {
            return false;
        }
        return arfcn == other.arfcn;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(pci) * 31 + Integer.hashCode(arfcn);
    }

    @Override
    public final String toString() {
        return "CellKey(pci=" + pci + ", arfcn=" + arfcn + ")";
    }
}
