/*
 * A mutable holder of five int counters, all starting at zero.
 */
package app.brabevik;

public final class CoverageCounts {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
}
