package app.brabevik;

/**
 * A sudden drop that does not fit the readings just before and after it. key identifies the place
 * for the user's labels ("not" hides it, "real" marks it confirmed); kind names the measure
 * ("RSRP", "SINR" ...); value is what was measured and expected what the neighbouring readings
 * predicted; seconds is how long it lasted. cellChange describes a cell change at that moment, or
 * is null.
 */
public final class Anomaly {
    public final String key;
    public final long timeMs;
    public final String kind;
    public final int value;
    public final int expected;
    public final int seconds;
    public final Integer pci;
    public final String cellChange;
    public final Double lat;
    public final Double lon;

    public Anomaly(String key, long timeMs, String kind, int value, int expected, int seconds, Integer pci, String cellChange,
            Double lat, Double lon) {
        this.key = key;
        this.timeMs = timeMs;
        this.kind = kind;
        this.value = value;
        this.expected = expected;
        this.seconds = seconds;
        this.pci = pci;
        this.cellChange = cellChange;
        this.lat = lat;
        this.lon = lon;
    }
}
