/*
 * Mutable tally of a count, a mean, a maximum and a sample number, with no logic of its own.
 */
package app.brabevik;

public final class Measurement {
    public int count;
    public double meanValue;
    public double maxValue;
    public int samples;
}
