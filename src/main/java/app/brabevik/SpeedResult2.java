/*
 * Value holder for one speed-test result: download and upload rates, ping and jitter, plus a
 * settable timeMs. equals, hashCode and toString cover only the four final measurements, so two
 * results that differ only in timeMs are equal and hash alike.
 */
package app.brabevik;

public final class SpeedResult2 {
    public final double dlMbps;
    public final double jitterMs;
    public final double pingMs;
    public final double ulMbps;
    /** When the test ran, from the recording row that logged it; 0 when not known. */
    public long timeMs;

    public SpeedResult2(double dlMbps, double ulMbps, double pingMs, double jitterMs) {
        this.dlMbps = dlMbps;
        this.ulMbps = ulMbps;
        this.pingMs = pingMs;
        this.jitterMs = jitterMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SpeedResult2)) {
            return false;
        }
        SpeedResult2 speedResult2 = (SpeedResult2) obj;
        // Double.compare treats NaN as equal to NaN, so results with missing measurements can
        // still match.
        if (Double.compare(this.dlMbps, speedResult2.dlMbps) == 0 && Double.compare(this.ulMbps, speedResult2.ulMbps) == 0 && Double.compare(this.pingMs, speedResult2.pingMs) == 0 && Double.compare(this.jitterMs, speedResult2.jitterMs) == 0) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Folds dlMbps, ulMbps, pingMs and jitterMs in that order, using seed 31, and leaves out
        // timeMs.
        return Double.hashCode(this.jitterMs) + ViewUtilsKt.hashDoubleWithSeed(this.pingMs, ViewUtilsKt.hashDoubleWithSeed(this.ulMbps, Double.hashCode(this.dlMbps) * 31, 31), 31);
    }

    public final String toString() {
        // The text starts with "Result(" rather than the class name.
        return "Result(dlMbps=" + this.dlMbps + ", ulMbps=" + this.ulMbps + ", pingMs=" + this.pingMs + ", jitterMs=" + this.jitterMs + ")";
    }
}
