/*
 * Mutable per-site accumulator with a count, a running total, a minimum and two integer-keyed
 * maps; minValue starts at Float.MAX_VALUE so any finite float is smaller.
 */
package app.brabevik;

import java.util.HashMap;

public final class CellStats2 {
    public final Site site;
    public int count;
    public double total;
    public float minValue;
    public final HashMap<Integer, Integer> samples;
    public final HashMap<Integer, SiteSample> bands;

    public CellStats2(Site site) {
        this.site = site;
        this.samples = new HashMap<Integer, Integer>();
        this.bands = new HashMap<Integer, SiteSample>();
        this.minValue = Float.MAX_VALUE;
    }
}
