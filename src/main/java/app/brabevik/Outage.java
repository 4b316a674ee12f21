package app.brabevik;

/** A loss of service in a recording: start time, length in whole seconds and place (null without GPS). */
public final class Outage {
    public final long timeMs;
    public final int durationS;
    public final Double lat;
    public final Double lon;

    public Outage(long timeMs, int durationS, Double lat, Double lon) {
        this.timeMs = timeMs;
        this.durationS = durationS;
        this.lat = lat;
        this.lon = lon;
    }
}
