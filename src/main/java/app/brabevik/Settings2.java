package app.brabevik;

/**
 * The last sector simulation (SimulationTask), kept in CoverageModel.lastResult for the coverage
 * overlay: the grid, the predicted level after the change, the change per tile (after minus
 * before), the text report, and the predictions before and after.
 */
public final class Settings2 {
    public final Grid grid;
    public final float[] values;
    public final float[] delta;
    public final String report;
    public final ChartData before;
    public final ChartData after;

    public Settings2(Grid grid, float[] values, float[] delta, String report, ChartData before, ChartData after) {
        this.grid = grid;
        this.values = values;
        this.delta = delta;
        this.report = report;
        this.before = before;
        this.after = after;
    }
}
