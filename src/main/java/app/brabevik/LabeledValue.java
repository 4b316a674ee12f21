package app.brabevik;

/** A labeled value with an optional info text. */
public final class LabeledValue {
    /**
     * Built with the two-argument constructor, info is the empty string, never a missing value.
     */
    public final double value;
    public final String label;
    public final String info;

    /**
     * Shorthand for a value with no info text.
     */
    public LabeledValue(double value, String label) {
        this(value, label, "");
    }

    public LabeledValue(double value, String label, String info) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        this.value = value;
        this.label = label;
        this.info = info;
    }

    /** Extra detail text; empty when none was given. */
    public final String getInfo() {
        return this.info;
    }

    public final String getLabel() {
        return this.label;
    }

    public final double getValue() {
        return this.value;
    }
}
