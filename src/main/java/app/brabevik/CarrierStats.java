/*
 * Holds running figures for one named entry. The level, averageSinr and count fields can be
 * changed after construction; the sample counts, last-seen time and RSRP extremes are fixed once
 * set.
 */
package app.brabevik;

import kotlin.jvm.internal.Intrinsics;

/** Accumulated figures for one named entry. */
public final class CarrierStats {
    public final String name;
    public       double level;
    public       double averageSinr;
    public       int    count;
    public final int    samples;
    public final int    closeSamples;
    public final Long   lastSeen;
    /**
     * bestRsrp, worstRsrp and lastSeen are boxed and may be null, so callers must check them
     * before unboxing.
     */
    public final Integer bestRsrp;
    public final Integer worstRsrp;

    public CarrierStats(String name, double level, double averageSinr, int count, int samples, int closeSamples, Long lastSeen, Integer bestRsrp, Integer worstRsrp) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name         = name;
        this.level        = level;
        this.averageSinr  = averageSinr;
        this.count        = count;
        this.samples      = samples;
        this.closeSamples = closeSamples;
        this.lastSeen     = lastSeen;
        this.bestRsrp     = bestRsrp;
        this.worstRsrp    = worstRsrp;
    }
}
