package app.brabevik;

public final class CarrierSample {
    public final BandSpec band;
    public final int earfcn;
    public final double frequencyMhz;
    public final int bandwidthMhz;
    public final int tac;
    public final Integer cellId;
    public final double rsrp;
    public final double rsrq;

    public CarrierSample(BandSpec band, int earfcn, double frequencyMhz, int bandwidthMhz, int tac,
                         Integer cellId, double rsrp, double rsrq) {
        this.band = band;
        this.earfcn = earfcn;
        this.frequencyMhz = frequencyMhz;
        this.bandwidthMhz = bandwidthMhz;
        this.tac = tac;
        this.cellId = cellId;
        this.rsrp = rsrp;
        this.rsrq = rsrq;
    }
}
