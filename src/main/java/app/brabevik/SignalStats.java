/*
 * Holds five final values set once by the constructor: an int id, count and best, plus a double
 * mean and deviation.
 */
package app.brabevik;

/** Summary statistics for one group of signal samples. */
public final class SignalStats {
    public final int id;
    public final double mean;
    public final int count;
    public final int best;
    public final double deviation;

    public SignalStats(int id, double mean, int count, int best, double deviation) {
        this.id = id;
        this.mean = mean;
        this.count = count;
        this.best = best;
        this.deviation = deviation;
    }
}
