package app.brabevik;

import android.content.Context;

import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Small functions passed to joinToString and friends, one per kind: hex of an octet (NAS
 * addresses, upper case; band masks for efsput, lower case), an average speed or time (one
 * decimal, "-" for NaN), an operator share ("LTE 85%"), a peer of the dual-live screen, the
 * per-cell offset and the idle priority entries of an RRC message, the RSRP and SINR of a recorded
 * reading for the PDF line chart, and whether a band or cell lock of BrabeVik is active (its
 * backup or lock entry in the "brabevik" preferences).
 */
public final class ValueFormatter extends Lambda implements Function1 {
    public static final ValueFormatter HEX_INT = new ValueFormatter(0, null);
    public static final ValueFormatter HEX_BYTE = new ValueFormatter(1, null);
    public static final ValueFormatter SPEED_VALUE = new ValueFormatter(2, null);
    public static final ValueFormatter RSRP_OR_DASH = new ValueFormatter(3, null);
    public static final ValueFormatter LOG_ENTRY_LABEL = new ValueFormatter(4, null);
    public static final ValueFormatter CELL_PCI_DEFAULT = new ValueFormatter(5, null);
    public static final ValueFormatter CELL_PCI_OFFSET = new ValueFormatter(6, null);
    /** RSRP of a reading (CellSnapshot2.rsrp). */
    public static final ValueFormatter CHANNEL_TUPLE_A = new ValueFormatter(7, null);
    /** SINR of a reading (CellSnapshot2.sinr). */
    public static final ValueFormatter CHANNEL_TUPLE_B = new ValueFormatter(8, null);
    public static final ValueFormatter LOCK_BAND_BACKUP = new ValueFormatter(9, "lock_band_backup");
    public static final ValueFormatter LOCK_NRBAND_BACKUP = new ValueFormatter(9, "lock_nrband_backup");
    public static final ValueFormatter LOCK_CELL_ACTIVE = new ValueFormatter(9, "lock_cell_active");
    public static final ValueFormatter LOCK_NRCELL_ACTIVE = new ValueFormatter(9, "lock_nrcell_active");

    public final int kind;
    /** The preferences key for kind 9. */
    public final String key;

    public ValueFormatter(int kind, String key) {
        super(1);
        this.kind = kind;
        this.key = key;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return String.format(Locale.US, "%02X", ((Number) obj).intValue() & 0xff);
            case 1:
                return String.format(Locale.US, "%02x", ((Number) obj).intValue() & 0xff);
            case 2: {
                double v = ((Number) obj).doubleValue();
                return Double.isNaN(v) ? "-" : String.format(Locale.US, "%.1f", v);
            }
            case 3: {
                Pair share = (Pair) obj;
                return share.getFirst() + " " + share.getSecond() + "%";
            }
            case 4: {
                PeerEntry p = (PeerEntry) obj;
                return p.device + (p.tech.length() == 0 ? "" : " · " + p.tech) + " · "
                        + (p.bigLabel.length() == 0 ? "" : p.bigLabel + " ") + p.big
                        + (p.ids.length() == 0 ? "" : " · " + p.ids) + " (" + (p.ageMs / 1000) + " s ago)";
            }
            case 5:
                // One cellsToAddModList entry: the PCI and its individual offset.
                return "PCI " + RrcSchemaDecoder.walkPath(obj, "physCellId") + " "
                        + RrcSchemaDecoder.walkPath(obj, "cellIndividualOffset");
            case 6:
                // One freqPriorityListEUTRA entry: the carrier and its reselection priority.
                return RrcMessageText.formatEarfcn(RrcSchemaDecoder.walkPath(obj, "carrierFreq")) + " priority "
                        + RrcSchemaDecoder.walkPath(obj, "cellReselectionPriority");
            case 7:
                return Integer.valueOf(((CellSnapshot2) obj).rsrp);
            case 8:
                return Integer.valueOf(((CellSnapshot2) obj).sinr);
            default:
                return Boolean.valueOf(((Context) obj).getSharedPreferences("brabevik", 0).contains(this.key));
        }
    }
}
