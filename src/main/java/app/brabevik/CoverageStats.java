package app.brabevik;

/**
 * Summary of a predicted coverage grid: share of tiles at or above -105 and -110 dBm, mean RSRP,
 * median C/I of the tiles and the share with pilot pollution (percentages 0-100).
 */
public final class CoverageStats {
    public final double covered105;
    public final double covered110;
    public final double meanRsrp;
    public final float medianCi;
    public final double pollution;

    public CoverageStats(double covered105, double covered110, double meanRsrp, float medianCi, double pollution) {
        this.covered105 = covered105;
        this.covered110 = covered110;
        this.meanRsrp = meanRsrp;
        this.medianCi = medianCi;
        this.pollution = pollution;
    }
}
