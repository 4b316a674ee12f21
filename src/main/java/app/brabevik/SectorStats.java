package app.brabevik;

/**
 * Fit of one tower sector to the propagation model (TowerReportTask): the sector and its
 * measurements, their number, bias (measured minus predicted, dB) and rms error, and the azimuth
 * and tilt that would fit best with the error they remove (gain, dB).
 */
public final class SectorStats {
    public final CellGroup group;
    public final int count;
    public final double bias;
    public final double rms;
    public final double bestAzimuth;
    public final double azimuthGain;
    public final double bestTilt;
    public final double tiltGain;

    public SectorStats(CellGroup group, int count, double bias, double rms, double bestAzimuth, double azimuthGain, double bestTilt,
            double tiltGain) {
        this.group = group;
        this.count = count;
        this.bias = bias;
        this.rms = rms;
        this.bestAzimuth = bestAzimuth;
        this.azimuthGain = azimuthGain;
        this.bestTilt = bestTilt;
        this.tiltGain = tiltGain;
    }
}
