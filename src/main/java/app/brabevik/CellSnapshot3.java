/*
 * Holds one timed radio reading: serving-cell levels and identifiers, neighbour data, carrier
 * data, a rank and a position. Every field is final and set once in the constructor. Only sigName
 * and noCellText are null-checked, so the other reference fields may hold null.
 */
package app.brabevik;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class CellSnapshot3 {
    public final long    time;
    public final double  rsrp;
    /**
     * sinr and rsrq are boxed and may be null, unlike rsrp, which is always a plain number.
     */
    public final Double  sinr;
    public final int     pci;
    public final int     earfcn;
    public final Double  rsrq;
    public final int     band;
    /**
     * The array is stored as given, so later changes the caller makes to it also show through this
     * field.
     */
    public final int[]   neighbourPcis;
    /**
     * neighbours and carriers are raw Lists, so their element types are not fixed here and readers
     * must cast on access.
     */
    public final List    neighbours;
    public final List    carriers;
    public final int     eventCount;
    public final int     cellId;
    public final int     bandwidth;
    public final int     tac;
    public final int     rank;
    public final int     rankCount;
    public final int     seconds;
    /**
     * latitude, longitude and altitude are primitive doubles, so they can never be null and always
     * hold some number.
     */
    public final double  latitude;
    public final double  longitude;
    public final double  altitude;
    public final String  signalName;
    public final String  noCellText;

    public CellSnapshot3(String label, long time, double rsrp, Double sinr, int pci, int earfcn, Double rsrq, int band, int[] neighbourPcis, List neighbours, List carriers, int eventCount, int cellId, int bandwidth, int tac, int rank, int rankCount, int seconds, double latitude, double longitude, double altitude, String sigName, String noCellText) {
        Intrinsics.checkNotNullParameter(sigName, "sigName");
        Intrinsics.checkNotNullParameter(noCellText, "noCellText");
        this.time           = time;
        this.rsrp           = rsrp;
        this.sinr           = sinr;
        this.pci            = pci;
        this.earfcn         = earfcn;
        this.rsrq           = rsrq;
        this.band           = band;
        this.neighbourPcis  = neighbourPcis;
        this.neighbours     = neighbours;
        this.carriers       = carriers;
        this.eventCount     = eventCount;
        this.cellId         = cellId;
        this.bandwidth      = bandwidth;
        this.tac            = tac;
        this.rank           = rank;
        this.rankCount      = rankCount;
        this.seconds        = seconds;
        this.latitude       = latitude;
        this.longitude      = longitude;
        this.altitude       = altitude;
        this.signalName     = sigName;
        this.noCellText     = noCellText;
    }
}
