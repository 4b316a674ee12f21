package app.brabevik;

/**
 * All fields are final and set once, with no validation. timeMillis is in milliseconds.
 */
public final class TimedNote {
    public final double strength;
    public final double accuracy;
    public final int count;
    public final long timeMillis;
    public final String title;
    public final String detail;

    public TimedNote(double strength, double accuracy, int count, long timeMillis, String title, String detail) {
        this.strength = strength;
        this.accuracy = accuracy;
        this.count = count;
        this.timeMillis = timeMillis;
        this.title = title;
        this.detail = detail;
    }
}
