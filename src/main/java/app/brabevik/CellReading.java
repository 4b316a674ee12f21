package app.brabevik;

/**
 * One cell together with the level, quality and rank from a single reading.
 */
public final class CellReading {
    public final CellInfo2 cell;
    public final double level;
    public final double quality;
    public final int rank;

    public CellReading(CellInfo2 cell, double level, double quality, int rank) {
        this.cell = cell;
        this.level = level;
        this.quality = quality;
        this.rank = rank;
    }
}
