/*
 * Immutable log entry: timestamp, nullable boxed coordinates and its raw CSV line.
 */
package app.brabevik;

public final class Record {
    public final long time;
    public final String csv;

    public final Double lat;
    public final Double lon;

    public Record(long time, Double lat, Double lon, String csv) {
        this.time = time;
        this.csv = csv;
        this.lat = lat;
        this.lon = lon;
    }
}
