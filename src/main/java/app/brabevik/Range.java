/*
 * Mutable holder pairing a start index and an end index with their double values.
 */
package app.brabevik;

public final class Range {
    public int startIndex;
    public double startValue;
    public int endIndex;
    public double endValue;
}
