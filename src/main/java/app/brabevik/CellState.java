package app.brabevik;

import java.util.HashMap;

/**
 * One square of the coverage-problem grid (CoverageProblemFinder), at row zoom and column
 * tileCount. It counts RSRP samples (bigCount, summed in ratio), SINR samples (maxCount, summed in
 * scale), samples per serving PCI (cache) and per competing neighbour PCI (names), polluted
 * samples (rows), samples with a much stronger neighbour (cols), samples checked for overshoot
 * (offset) and those overshooting (minIndex), outages (step) and cell changes (cursor). mode is the
 * problem found for the square, 0 for none.
 */
public final class CellState {
    public final int zoom;
    public final int tileCount;
    public int bigCount;
    public double ratio;
    public int maxCount;
    public double scale;
    public final HashMap<Integer, Integer> cache = new HashMap<>();
    public final HashMap<Integer, Integer> names = new HashMap<>();
    public int rows;
    public int cols;
    public int offset;
    public int minIndex;
    public int step;
    private int cursor;
    private int mode;

    public CellState(int zoom, int tileCount) {
        this.zoom = zoom;
        this.tileCount = tileCount;
    }

    public final int getBigCount() {
        return this.bigCount;
    }

    public final double getRatio() {
        return this.ratio;
    }

    public final int getMaxCount() {
        return this.maxCount;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void setMinIndex(int minIndex) {
        this.minIndex = minIndex;
    }

    public final void setStep(int step) {
        this.step = step;
    }

    public final int getCursor() {
        return this.cursor;
    }

    public final void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
