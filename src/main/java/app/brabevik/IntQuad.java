/*
 * Immutable holder of four ints named arfcn, pci, band and slot, set once in the constructor.
 */
package app.brabevik;

public final class IntQuad {
    public final int arfcn;
    public final int pci;
    public final int band;
    public final int slot;

    public IntQuad(int arfcn, int pci, int band, int slot) {
        this.arfcn = arfcn;
        this.pci = pci;
        this.band = band;
        this.slot = slot;
    }
}
