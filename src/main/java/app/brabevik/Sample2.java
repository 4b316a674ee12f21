/*
 * Value object for one measurement, with equality and hashing over all three fields so that equal
 * samples match as set entries and map keys.
 */
package app.brabevik;

// Measurement sample: signal values and throughput.
public final class Sample2 {
    public final int rsrp;
    public final int sinr;
    public final double mbps;

    public Sample2(double mbps, int rsrp, int sinr) {
        this.rsrp = rsrp;
        this.sinr = sinr;
        this.mbps = mbps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Sample2)) {
            return false;
        }
        Sample2 other = (Sample2) o;
        int otherRsrp = other.rsrp;
        if (this.rsrp != otherRsrp) {
            return false;
        }
        if (sinr != other.sinr) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, in line with
        // Double.hashCode below.
        return Double.compare(mbps, other.mbps) == 0;
    }

    @Override
    public final int hashCode() {
        int i = Integer.hashCode(rsrp) * 31;
        // Yields (31*hash(rsrp) + sinr)*31; for example, rsrp -100 and sinr 5 give -95945 before
        // the hash of mbps is added.
        int combined = ViewUtilsKt.hashIntWithSeed(sinr, i, 31);
        return Double.hashCode(this.mbps) + combined;
    }

    @Override
    public final String toString() {
        return "Sample(rsrp=" + rsrp + ", sinr=" + sinr + ", mbps=" + mbps + ")";
    }
}
