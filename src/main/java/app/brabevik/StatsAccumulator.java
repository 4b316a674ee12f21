package app.brabevik;

public final class StatsAccumulator {
    /**
     * Because min and max start at 999 and -999, a first value outside that range is not recorded
     * as min or max.
     */
    public double min = 999;
    public double max = -999;
    public int count = 0;
    public double sum = 0;

    public final void add(double d) {
        count++; sum += d;
        if (d < min) min = d;
        if (d > max) max = d;
    }
}
