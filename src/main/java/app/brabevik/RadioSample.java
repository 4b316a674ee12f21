package app.brabevik;

/**
 * One 5G NR measurement of a recording (DriveTestReport.nrSamples, read by the report's 5G
 * section): NR PCI, NR-ARFCN, NR band, SS-RSRP (dBm), SS-RSRQ (dB) and SS-SINR (dB).
 * Integer.MAX_VALUE marks a value the phone did not report.
 */
public final class RadioSample {
    public final int nrPci;
    public final int nrArfcn;
    public final int nrBand;
    public final int nrRsrp;
    public final int nrRsrq;
    public final int nrSinr;

    public RadioSample(int nrPci, int nrArfcn, int nrBand, int nrRsrp, int nrRsrq, int nrSinr) {
        this.nrPci = nrPci;
        this.nrArfcn = nrArfcn;
        this.nrBand = nrBand;
        this.nrRsrp = nrRsrp;
        this.nrRsrq = nrRsrq;
        this.nrSinr = nrSinr;
    }
}
