package app.brabevik;

import java.util.List;

/**
 * A neighbour cell heard on the same carrier (earfcn) as the serving cell. seenCount is the number
 * of samples in which it was heard, closeCount those in which it was within 6 dB of the server
 * (closePercent of that carrier's samples). medianDelta and bestDelta are the interferer minus the
 * serving level in dB; sinrWhileClose is the serving SINR while it was close (Integer.MAX_VALUE
 * when none was recorded). mod3Clash / mod6Clash tell whether its PCI equals the serving PCI modulo
 * 3 / 6; competitors are the serving PCIs it competed with. count, weight, critical and major are
 * the ranking figures the list is sorted by.
 */
public final class CellInterferer {
    public final int pci;
    public final int earfcn;
    public final int seenCount;
    public final int closeCount;
    public final int closePercent;
    public final int medianDelta;
    public final int bestDelta;
    public final int sinrWhileClose;
    public final boolean mod3Clash;
    public final boolean mod6Clash;
    public final List competitors;
    public final int count;
    public final int weight;
    public final boolean critical;
    public final boolean major;

    public CellInterferer(int pci, int earfcn, int seenCount, int closeCount, int closePercent, int medianDelta, int bestDelta,
            int sinrWhileClose, boolean mod3Clash, boolean mod6Clash, List competitors, int count, int weight, boolean critical,
            boolean major) {
        this.pci = pci;
        this.earfcn = earfcn;
        this.seenCount = seenCount;
        this.closeCount = closeCount;
        this.closePercent = closePercent;
        this.medianDelta = medianDelta;
        this.bestDelta = bestDelta;
        this.sinrWhileClose = sinrWhileClose;
        this.mod3Clash = mod3Clash;
        this.mod6Clash = mod6Clash;
        this.competitors = competitors;
        this.count = count;
        this.weight = weight;
        this.critical = critical;
        this.major = major;
    }

    /** Serving SINR below 3 dB while this cell was close (the "[!] degraded" mark of the ranking). */
    private boolean degraded() {
        return this.sinrWhileClose != Integer.MAX_VALUE && this.sinrWhileClose < 3;
    }

    /** The PCI collision with the serving cell: mod 3 is checked first, as in the ranking text. */
    public final String collisionLabel() {
        if (this.mod3Clash) {
            return "mod 3";
        }
        return this.mod6Clash ? "mod 6" : "-";
    }

    /** Short verdict for the report table; the same cases as recommendation(). */
    public final String verdict() {
        if (this.mod3Clash) {
            return "Change PCI";
        }
        if (this.mod6Clash) {
            return "Check PCI";
        }
        if (degraded() || this.medianDelta >= 0) {
            return "Reduce overlap";
        }
        return "Watch";
    }

    public final String recommendation() {
        if (this.mod3Clash) {
            return "change the PCI of PCI " + this.pci + " (or of the serving cell) so the two differ mod 3: they put their reference signals on the same subcarriers.";
        }
        if (this.mod6Clash) {
            return "PCI " + this.pci + " equals the serving PCI mod 6: with one antenna port the reference signals collide; check the PCI plan.";
        }
        if (degraded() || this.medianDelta >= 0) {
            return "PCI " + this.pci + " is as strong as the serving cell on the same carrier: reduce the overlap (tilt/azimuth of either cell) or review the handover offset between them.";
        }
        return "heard on the same carrier but usually weaker than the serving cell: no action needed, keep an eye on it.";
    }
}
