package app.brabevik;

public final class StatsAccumulator {
    /**
     * min and max start at 999 and -999; the first value added is always recorded as both min
     * and max.
     */
    public double min = 999;
    public double max = -999;
    public int count = 0;
    public double sum = 0;

    public final void add(double d) {
        count++; sum += d;
        if (count == 1 || d < min) min = d;
        if (count == 1 || d > max) max = d;
    }
}
