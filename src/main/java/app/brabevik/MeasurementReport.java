package app.brabevik;

/**
 * One UMTS cell measured in an uplink RRC MeasurementReport of a modem capture: capture time in
 * seconds, scrambling code (PSC), RSCP in dBm, Ec/No in dB, path loss in dB, and whether it was the
 * first cell listed in its report.
 */
public final class MeasurementReport {
    public final double time;
    public final int psc;
    public final int rscp;
    public final double ecno;
    public final int pathloss;
    public final boolean first;

    public MeasurementReport(double time, int psc, int rscp, double ecno, int pathloss, boolean first) {
        this.time = time;
        this.psc = psc;
        this.rscp = rscp;
        this.ecno = ecno;
        this.pathloss = pathloss;
        this.first = first;
    }
}
