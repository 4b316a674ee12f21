package app.brabevik;

/**
 * Result of the sector simulation (CoverageModel.lastResult): a the grid, b the RSRP per grid
 * pixel after the change, c the change in dB per pixel (after minus before), d the text report,
 * e and f the coverage computed before and after.
 */
public final class Settings2 {
    public final Grid a;
    public final float[] b;
    public final float[] c;
    public final String d;
    public final ChartData e;
    public final ChartData f;

    public Settings2(Grid a, float[] b, float[] c, String d, ChartData e, ChartData f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
