package app.brabevik;

/**
 * A grid square that got clearly worse than the baseline drives: its grid key, the baseline mean
 * RSRP and its spread, the mean RSRP now, the change (now minus baseline), the SINR change (null
 * without enough SINR values), whether it is a new coverage hole and the number of new samples.
 */
public final class ProblemSquare {
    public final long key;
    public final double baseline;
    public final double now;
    public final double spread;
    public final double drop;
    public final Double sinrDelta;
    public final boolean newHole;
    public final int samples;

    public ProblemSquare(long key, double baseline, double now, double spread, double drop, Double sinrDelta, boolean newHole,
            int samples) {
        this.key = key;
        this.baseline = baseline;
        this.now = now;
        this.spread = spread;
        this.drop = drop;
        this.sinrDelta = sinrDelta;
        this.newHole = newHole;
        this.samples = samples;
    }
}
