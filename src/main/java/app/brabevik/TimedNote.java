/*
 * Immutable note fixed at a position and time, with a count, title and detail. Every field is
 * assigned once in the constructor and never checked.
 */
package app.brabevik;

public final class TimedNote {
    public final double lat;
    public final double lon;
    public final int count;
    public final long timeMillis;
    public final String title;
    public final String detail;

    public TimedNote(double lat, double lon, int count, long timeMillis, String title, String detail) {
        this.lat = lat;
        this.lon = lon;
        this.count = count;
        this.timeMillis = timeMillis;
        this.title = title;
        this.detail = detail;
    }
}
