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

    /**
     * Priority level of the QCI in high (3GPP TS 23.203 standardized QCIs); lower is served
     * first. A QCI outside the table sorts last.
     */
    public final double getPriority() {
        switch (this.high) {
            case 1: return 2.0;
            case 2: return 4.0;
            case 3: return 3.0;
            case 4: return 5.0;
            case 5: return 1.0;
            case 6: return 6.0;
            case 7: return 7.0;
            case 8: return 8.0;
            case 9: return 9.0;
            case 65: return 0.7;
            case 66: return 2.0;
            case 67: return 1.5;
            case 69: return 0.5;
            case 70: return 5.5;
            case 75: return 2.5;
            case 79: return 6.5;
            default: return Double.MAX_VALUE;
        }
    }
}
