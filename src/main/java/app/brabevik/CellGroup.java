package app.brabevik;

import java.util.ArrayList;

public final class CellGroup {
    public final CellInfo2 cell;
    public final ArrayList samples;

    public CellGroup(CellInfo2 cell) {
        this.cell = cell;
        // Each group starts with an empty sample list for its cell.
        this.samples = new ArrayList<>();
    }
}
