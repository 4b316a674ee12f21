/*
 * Immutable record of one position fix, with a cell id, PCI, EARFCN, band number and a list of
 * cells taken with it.
 */
package app.brabevik;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/** One observation: where the phone was and what it saw. */
public final class CellSnapshot {
    public final double latitude;
    public final double longitude;
    public final int cellId;
    public final int pci;
    public final int earfcn;
    public final int bandNumber;
    /**
     * Raw list; the constructor throws on null but accepts an empty list.
     */
    public final List cells;

    public CellSnapshot(double lat, double lon, int ci, int pci, int earfcn, int band, List cells) {
        Intrinsics.checkNotNullParameter(cells, "cells");
        this.latitude = lat;
        this.longitude = lon;
        this.cellId = ci;
        this.pci = pci;
        this.earfcn = earfcn;
        this.bandNumber = band;
        this.cells = cells;
    }
}
