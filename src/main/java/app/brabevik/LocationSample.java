/*
 * Timestamped position whose boxed coordinates allow null; hits is the only mutable field and
 * starts at zero.
 */
package app.brabevik;

public final class LocationSample {
    public final long timeMillis;
    public final Double latitude;
    public final Double longitude;
    public int hits = 0;

    public LocationSample(long timeMillis, Double lat, Double lon) { this.timeMillis = timeMillis; this.latitude = lat; this.longitude = lon; }
}
