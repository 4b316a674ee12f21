package app.brabevik;

/**
 * One period in which the phone left LTE for 3G/2G. The "before" values are the last LTE reading
 * before leaving and the "after" values the first LTE reading after returning; Integer.MAX_VALUE
 * marks a missing RSRP, and a null PCI/RSRQ a missing value. lat and lon are where LTE was left.
 */
public final class FallbackEvent {
    public final long startMs;
    public final long endMs;
    private final String targetRat;
    public final Double lat;
    public final Double lon;
    private final Integer pciBefore;
    public final int rsrpBefore;
    private final Integer rsrqBefore;
    private final String legacyCell;
    private final int pciAfter;
    public final int rsrpAfter;

    public FallbackEvent(long startMs, long endMs, String targetRat, Double lat, Double lon, Integer pciBefore, int rsrpBefore,
            Integer rsrqBefore, String legacyCell, int pciAfter, int rsrpAfter) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.targetRat = targetRat;
        this.lat = lat;
        this.lon = lon;
        this.pciBefore = pciBefore;
        this.rsrpBefore = rsrpBefore;
        this.rsrqBefore = rsrqBefore;
        this.legacyCell = legacyCell;
        this.pciAfter = pciAfter;
        this.rsrpAfter = rsrpAfter;
    }

    /** The fallback is dated by the moment LTE was left. */
    public final long getTimeMs() {
        return this.startMs;
    }

    public final String getTargetRat() {
        return this.targetRat;
    }

    public final Integer getPciBefore() {
        return this.pciBefore;
    }

    public final Integer getRsrqBefore() {
        return this.rsrqBefore;
    }

    public final String getLegacyCell() {
        return this.legacyCell;
    }

    public final int getPciAfter() {
        return this.pciAfter;
    }
}
