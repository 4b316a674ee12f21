/*
 * Immutable per-carrier result record that groups a band with its sample count, its share, signal
 * and throughput figures, and its poor-sample percentage.
 */
package app.brabevik;

public final class CarrierSample {
    public final BandSpec band;
    public final int samples;
    public final double sharePct;
    public final int medianRsrp;
    public final int edgeRsrp;
    /**
     * The only boxed figure here, so it can be null when no median exists.
     */
    public final Integer sinrMedian;
    public final double avgMbps;
    public final double poorPct;

    public CarrierSample(BandSpec band, int samples, double sharePct, int medianRsrp, int edgeRsrp,
                         Integer sinrMedian, double avgMbps, double poorPct) {
        this.band = band;
        this.samples = samples;
        this.sharePct = sharePct;
        this.medianRsrp = medianRsrp;
        this.edgeRsrp = edgeRsrp;
        this.sinrMedian = sinrMedian;
        this.avgMbps = avgMbps;
        this.poorPct = poorPct;
    }
}
