package app.brabevik;

/** A note typed in during a recording, with the time it was written. */
public final class FieldNote {
    public final long timeMs;
    public final String text;

    public FieldNote(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }
}
