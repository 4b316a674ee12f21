package app.brabevik;

/**
 * Azimuth check of one tower sector: where it was really heard compared with the azimuth in the
 * tower file. estimatedAzimuth is the bearing it was heard on, with the half width of that wedge;
 * offsetDegrees is heard minus filed azimuth (-180..180); count is the number of samples used and
 * histogram the samples per 10 degree bearing bin (36 bins, bin 0 at north). A bearing from fewer
 * than MIN_SAMPLES samples is not an estimate. swapPartner names the sector it is probably swapped
 * with, or is null; rank orders the sectors.
 */
public final class SectorSample {
    /** Fewer samples than this give no usable bearing. */
    private static final int MIN_SAMPLES = 5;
    /** Beyond this offset the sector is drawn and listed as off its azimuth. */
    private static final int OFF_AZIMUTH_DEG = 30;
    /** Beyond this offset the feeder or the filed azimuth is clearly wrong. */
    private static final int FAR_OFF_AZIMUTH_DEG = 60;
    /** A wedge wider than twice this is too vague to judge. */
    private static final int CONCLUSIVE_HALF_WIDTH_DEG = 45;

    public final String label;
    public final int pci;
    public final int azimuth;
    public final int estimatedAzimuth;
    public final int halfWidth;
    public final int offsetDegrees;
    public final int count;
    public final int[] histogram;
    public final String swapPartner;
    public final int rank;

    public SectorSample(String label, int pci, int azimuth, int estimatedAzimuth, int halfWidth, int offsetDegrees, int count,
            int[] histogram, String swapPartner, int rank) {
        this.label = label;
        this.pci = pci;
        this.azimuth = azimuth;
        this.estimatedAzimuth = estimatedAzimuth;
        this.halfWidth = halfWidth;
        this.offsetDegrees = offsetDegrees;
        this.count = count;
        this.histogram = histogram;
        this.swapPartner = swapPartner;
        this.rank = rank;
    }

    public final boolean hasEstimate() {
        return this.count >= MIN_SAMPLES;
    }

    public final boolean isOffAzimuth() {
        return hasEstimate() && Math.abs(this.offsetDegrees) > OFF_AZIMUTH_DEG;
    }

    public final boolean isFarOffAzimuth() {
        return hasEstimate() && Math.abs(this.offsetDegrees) > FAR_OFF_AZIMUTH_DEG;
    }

    /** An estimate from a narrow wedge: the sector was heard from its own side. */
    public final boolean isConclusive() {
        return hasEstimate() && this.halfWidth <= CONCLUSIVE_HALF_WIDTH_DEG;
    }
}
