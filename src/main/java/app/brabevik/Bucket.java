/*
 * Mutable tally of hits, count, running total and raw samples.
 */
package app.brabevik;

import java.util.ArrayList;

public final class Bucket {
    public int hits;
    public double total;
    public int count;
    public final ArrayList samples = new ArrayList<>();
}
