/*
 * Holds a label, value, unit and active flag as final fields set once by the constructor, with no
 * checks or logic.
 */
package app.brabevik;

public final class Setting {
    public final String label;
    public final String value;
    public final String unit;
    public final boolean active;

    public Setting(String label, String value, String unit, boolean active) {
        this.label = label;
        this.value = value;
        this.unit = unit;
        this.active = active;
    }
}
