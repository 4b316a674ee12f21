/*
 * Pairs a start and end Site with a double weight; fields are final and unchecked.
 */
package app.brabevik;

public final class RangeSpan {
    public final Site start;
    public final Site end;
    public final double weight;

    public RangeSpan(Site start, Site end, double weight) {
        this.start = start;
        this.end = end;
        this.weight = weight;
    }
}
