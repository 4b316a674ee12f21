package app.brabevik;

/**
 * Base of the rows of StatsView (TitleSection, DefaultConfig, MetricSection, ListResult,
 * TestBatch). value is the row height in pixels, set when the rows are laid out.
 */
public abstract class FloatValueBase {
    public float value;
}
