package app.brabevik;

/**
 * The tile grid of the coverage prediction: north-west corner, tile height and width in degrees,
 * number of columns and rows, and the tile size in metres. Values over the grid are row-major
 * (index = cols * row + col), row 0 at the north edge.
 */
public final class Grid {
    public final double north;
    public final double west;
    public final double latStep;
    public final double lonStep;
    public final int cols;
    public final int rows;
    public final double cellSize;

    public Grid(double north, double west, double latStep, double lonStep, int cols, int rows, double cellSize) {
        this.north = north;
        this.west = west;
        this.latStep = latStep;
        this.lonStep = lonStep;
        this.cols = cols;
        this.rows = rows;
        this.cellSize = cellSize;
    }
}
