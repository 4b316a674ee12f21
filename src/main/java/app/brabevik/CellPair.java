package app.brabevik;

/** A pair of sites with a distance value. */
public final class CellPair {
    public final Site a;
    public final Site b;
    public final double d;

    /**
     * There is no equals or hashCode, so pairs compare by identity.
     */
    public CellPair(Site site, Site b, double d) {
        this.a = site;
        this.b = b;
        this.d = d;
    }
}
