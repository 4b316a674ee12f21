package app.brabevik;

public final class ThresholdSet {
    public final double high;
    public final double upper;
    public final double low;
    public final double mid;
    public final double limit;

    public ThresholdSet(double good, double mid, double low, double modest, double poor) {
        // Names differ from fields: good goes to high, modest goes to upper, and poor goes to
        // limit.
        this.high = good; this.mid = mid; this.low = low; this.upper = modest; this.limit = poor;
    }
}
