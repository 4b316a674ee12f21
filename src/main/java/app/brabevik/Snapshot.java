package app.brabevik;

/** Mutable holder for a value, a flag and a timestamp. */
public final class Snapshot {
    /**
     * Plain mutable fields with no synchronization.
     */
    public double value;
    public boolean flag;
    public long timestamp;
}
