package app.brabevik;

/** One metric row: four statistics, a count, a tag and an info text. */
public final class Metric2 {
    /**
     * The four statistics are stored exactly as passed, without any checks.
     */
    public final double min, max, mean, stdDev;
    public final int count;
    public final String tag;
    public final String info;
    public Metric2(double min, double max, double mean, double stdDev, int count, String tag, String info) {
        this.min = min; this.max = max; this.mean = mean; this.stdDev = stdDev;
        this.count = count; this.tag = tag; this.info = info;
    }
}
