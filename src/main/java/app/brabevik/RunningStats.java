package app.brabevik;

public final class RunningStats {
    public double sum;
    public int count;
    /**
     * Until add is called, min and max hold these sentinels. The first value added always
     * replaces min.
     */
    public double min = 999.0d;
    public double max = -999.0d;
    public int index = -1;

    public final void add(double value) {
        this.count++;
        this.sum += value;
        if (this.count == 1 || value < this.min) {
            this.min = value;
        }
        if (value > this.max) {
            this.max = value;
        }
    }
}
