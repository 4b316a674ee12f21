/*
 * Pairs a label with an optional RSRP value.
 */
package app.brabevik;

public final class LabeledValue2 {
    public final String label;
    /**
     * Boxed so that it can be null.
     */
    public final Double rsrpDbm;

    public LabeledValue2(String label, Double rsrpDbm) {
        this.label = label;
        this.rsrpDbm = rsrpDbm;
    }
}
