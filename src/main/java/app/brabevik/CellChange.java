package app.brabevik;

/**
 * One change of serving cell in a recording: when and where it happened, and the PCI and EARFCN
 * before (from) and after (to). lat and lon are null when there was no GPS fix.
 */
public final class CellChange {
    public final long timeMs;
    public final Double lat;
    public final Double lon;
    public final int fromPci;
    public final int fromEarfcn;
    public final int toPci;
    public final int toEarfcn;

    public CellChange(long timeMs, Double lat, Double lon, int fromPci, int fromEarfcn, int toPci, int toEarfcn) {
        this.timeMs = timeMs;
        this.lat = lat;
        this.lon = lon;
        this.fromPci = fromPci;
        this.fromEarfcn = fromEarfcn;
        this.toPci = toPci;
        this.toEarfcn = toEarfcn;
    }

    public final long getTimeMs() {
        return this.timeMs;
    }

    public final Double getLat() {
        return this.lat;
    }

    public final Double getLon() {
        return this.lon;
    }

    public final int getFromPci() {
        return this.fromPci;
    }

    public final int getFromEarfcn() {
        return this.fromEarfcn;
    }

    public final int getToPci() {
        return this.toPci;
    }

    public final int getToEarfcn() {
        return this.toEarfcn;
    }
}
