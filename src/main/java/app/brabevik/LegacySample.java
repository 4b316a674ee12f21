package app.brabevik;

/** A reading taken while the phone was on 3G/2G; lat and lon are null without a GPS fix. */
public final class LegacySample {
    public final long timestamp;
    public final Double lat;
    public final Double lon;

    public LegacySample(long timestamp, Double lat, Double lon) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
    }
}
