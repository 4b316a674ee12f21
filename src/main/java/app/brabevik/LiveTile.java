package app.brabevik;

/**
 * One metric tile of the live card: label, value text, unit ("" for none) and the bar fill 0..1;
 * a negative fill means the tile has no bar.
 */
public final class LiveTile {
    public final String label;
    public final String text;
    public final String unit;
    public final float pct;

    public LiveTile(String label, String text, String unit, float pct) {
        this.label = label;
        this.text = text;
        this.unit = unit;
        this.pct = pct;
    }
}
