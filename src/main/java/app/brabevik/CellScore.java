package app.brabevik;

import java.util.List;

import kotlin.Pair;

/**
 * Per-cell score of a recording: the cell (PCI, channel), its sample count, median RSRP, median SINR
 * (null without SINR), share of poor samples, mean measured speed (NaN when none), handovers out of
 * it and the poor samples themselves (CellSnapshot2).
 */
public final class CellScore {
    public final Pair cell;
    public final int samples;
    public final int rsrpMedian;
    public final Integer sinrMedian;
    public final double poorPct;
    public final double mbps;
    public final int handoversOut;
    public final List poorSamples;

    public CellScore(Pair cell, int samples, int rsrpMedian, Integer sinrMedian, double poorPct, double mbps, int handoversOut,
            List poorSamples) {
        this.cell = cell;
        this.samples = samples;
        this.rsrpMedian = rsrpMedian;
        this.sinrMedian = sinrMedian;
        this.poorPct = poorPct;
        this.mbps = mbps;
        this.handoversOut = handoversOut;
        this.poorSamples = poorSamples;
    }
}
