/*
 * Six signal metrics, each holding the display label shown for it.
 */
package app.brabevik;

public enum Metric {
    RSRP("RSRP"),
    RSRQ("RSRQ"),
    SINR("SINR"),
    NETWORK("4G/5G"),
    BAND("Band"),
    ECNO("EcNo");

    public final String label;

    Metric(String label) {
        this.label = label;
    }
}
