package app.brabevik;

public final class TrackingState {
    /**
     * Fixed at 15 for every instance; it cannot be reassigned.
     */
    public final float threshold = 15f;
    public float lastValue = -1f;
    public long timestamp = 0L;
    public double latitude = 0;
    public double longitude = 0;
}
