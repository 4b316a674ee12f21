package app.brabevik;

/**
 * KPI figures of one recording, measured against a KpiThresholds. Percentages are 0-100, and NaN
 * marks a figure that has no samples (for example no ping or no speed test).
 */
public final class KpiSummary {
    public final int samples;
    public final double durationMin;
    public final double distanceKm;
    public final double rsrpMean;
    public final int rsrpP5;
    public final double rsrpPct;
    public final double rsrpWeakPct;
    public final double rsrqOkPct;
    public final int sinrSamples;
    public final double sinrMean;
    public final double sinrPct;
    public final double sinrPosPct;
    public final int handovers;
    public final double handoversPerMin;
    public final int pingPongs;
    public final double pingPongShare;
    public final int outages;
    public final int outageSeconds;
    public final int speedTests;
    public final double dlMbps;
    public final double ulMbps;
    public final double pingAvgMs;
    public final double pingMaxMs;
    public final double rxAvgMbps;

    public KpiSummary(int samples, double durationMin, double distanceKm, double rsrpMean, int rsrpP5, double rsrpPct,
            double rsrpWeakPct, double rsrqOkPct, int sinrSamples, double sinrMean, double sinrPct, double sinrPosPct,
            int handovers, double handoversPerMin, int pingPongs, double pingPongShare, int outages, int outageSeconds,
            int speedTests, double dlMbps, double ulMbps, double pingAvgMs, double pingMaxMs, double rxAvgMbps) {
        this.samples = samples;
        this.durationMin = durationMin;
        this.distanceKm = distanceKm;
        this.rsrpMean = rsrpMean;
        this.rsrpP5 = rsrpP5;
        this.rsrpPct = rsrpPct;
        this.rsrpWeakPct = rsrpWeakPct;
        this.rsrqOkPct = rsrqOkPct;
        this.sinrSamples = sinrSamples;
        this.sinrMean = sinrMean;
        this.sinrPct = sinrPct;
        this.sinrPosPct = sinrPosPct;
        this.handovers = handovers;
        this.handoversPerMin = handoversPerMin;
        this.pingPongs = pingPongs;
        this.pingPongShare = pingPongShare;
        this.outages = outages;
        this.outageSeconds = outageSeconds;
        this.speedTests = speedTests;
        this.dlMbps = dlMbps;
        this.ulMbps = ulMbps;
        this.pingAvgMs = pingAvgMs;
        this.pingMaxMs = pingMaxMs;
        this.rxAvgMbps = rxAvgMbps;
    }
}
