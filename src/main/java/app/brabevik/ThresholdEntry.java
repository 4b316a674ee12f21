package app.brabevik;

/**
 * Pairs a low/high bound with text; low <= high is not enforced.
 */
public final class ThresholdEntry {
    public final int low;
    public final int high;
    public final String text;

    public ThresholdEntry(int low, int high, String text) {
        this.low = low;
        this.high = high;
        this.text = text;
    }
}
