package app.brabevik;

import java.util.List;

/**
 * Comparison of a recording with the previous trip over the same route (SectorAnalyzer): the
 * previous recording's name and start, the number of shared squares and of this trip's squares,
 * the mean RSRP and SINR change (now minus before, SINR NaN without data), the shares of squares
 * clearly worse / better, the shares at or above the RSRP target before and now, and up to five
 * places that got worse (Metrics: lat, lon, before, now, SINR change).
 */
public final class SectorReport {
    private final String previousName;
    private final long previousStartMs;
    private final int sharedSquares;
    private final int squares;
    private final double rsrpDelta;
    private final double sinrDelta;
    private final double worsePct;
    private final double betterPct;
    private final double targetPctBefore;
    private final double targetPctNow;
    public final List worsePlaces;

    public SectorReport(String previousName, long previousStartMs, int sharedSquares, int squares, double rsrpDelta, double sinrDelta,
            double worsePct, double betterPct, double targetPctBefore, double targetPctNow, List worsePlaces) {
        this.previousName = previousName;
        this.previousStartMs = previousStartMs;
        this.sharedSquares = sharedSquares;
        this.squares = squares;
        this.rsrpDelta = rsrpDelta;
        this.sinrDelta = sinrDelta;
        this.worsePct = worsePct;
        this.betterPct = betterPct;
        this.targetPctBefore = targetPctBefore;
        this.targetPctNow = targetPctNow;
        this.worsePlaces = worsePlaces;
    }

    public final String getPreviousName() {
        return this.previousName;
    }

    public final long getPreviousStartMs() {
        return this.previousStartMs;
    }

    public final int getSharedSquares() {
        return this.sharedSquares;
    }

    public final int getSquares() {
        return this.squares;
    }

    public final double getRsrpDelta() {
        return this.rsrpDelta;
    }

    public final double getSinrDelta() {
        return this.sinrDelta;
    }

    public final double getWorsePct() {
        return this.worsePct;
    }

    public final double getBetterPct() {
        return this.betterPct;
    }

    public final double getTargetPctBefore() {
        return this.targetPctBefore;
    }

    public final double getTargetPctNow() {
        return this.targetPctNow;
    }
}
