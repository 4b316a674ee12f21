package app.brabevik;

import java.util.HashMap;

/**
 * One 50 m square of the band comparison: per band, the sum of the effective levels and the
 * sample count (double[2]).
 */
public final class CellSamples {
    public final HashMap<Object, double[]> totals = new HashMap<>();
}
