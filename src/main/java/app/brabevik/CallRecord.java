package app.brabevik;

/**
 * One voice call logged during a recording. text is the logged call line (it tells whether the
 * call completed and on which network); lat and lon are null without a GPS fix.
 */
public final class CallRecord {
    public final long timeMs;
    public final Double lat;
    public final Double lon;
    public final String text;

    public CallRecord(long timeMs, Double lat, Double lon, String text) {
        this.timeMs = timeMs;
        this.lat = lat;
        this.lon = lon;
        this.text = text;
    }

    public final long getTimeMs() {
        return this.timeMs;
    }
}
