package app.brabevik;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Small functions the reports and tools pass around, one per kind: the level tests of the report's
 * share lines (RSRP at least -80/-90/-100/-105/-110 dBm, SINR at least 20/10/5/0 dB), the readers
 * of RSRP, SINR and RSRQ from a recorded reading (Integer.MAX_VALUE when missing) for the dip
 * search, the text of a handover-result count and of a band's level in a map square, a plain int
 * as text, and the handling of a line of the signalling tool's error stream.
 */
public final class FieldRenderer extends Lambda implements Function1 {
    public static final FieldRenderer RSRP_GOOD = new FieldRenderer(0, -80);
    public static final FieldRenderer RSRP_FAIR = new FieldRenderer(0, -90);
    public static final FieldRenderer RSRP_POOR = new FieldRenderer(0, -100);
    public static final FieldRenderer RSRP_BAD = new FieldRenderer(0, -105);
    public static final FieldRenderer RSRP_VERY_BAD = new FieldRenderer(0, -110);
    public static final FieldRenderer SINR_EXCELLENT = new FieldRenderer(0, 20);
    public static final FieldRenderer SINR_GOOD = new FieldRenderer(0, 10);
    public static final FieldRenderer SINR_FAIR = new FieldRenderer(0, 5);
    public static final FieldRenderer SINR_POOR = new FieldRenderer(0, 0);
    /** RSRP of a reading (CellSnapshot2.rsrp). */
    public static final FieldRenderer CELL_ID = new FieldRenderer(1, 0);
    /** SINR of a reading (CellSnapshot2.sinr). */
    public static final FieldRenderer CELL_PLMN = new FieldRenderer(2, 0);
    /** RSRQ of a reading (CellSnapshot2.cellId). */
    public static final FieldRenderer CELL_TAC = new FieldRenderer(3, 0);
    /** A handover result and its count: "late 3". */
    public static final FieldRenderer CELL_DESCRIPTION = new FieldRenderer(4, 0);
    /** A band and its {level sum, count} in a map square: "B3: -92 avg, 14 samples". */
    public static final FieldRenderer BAND_LEVEL = new FieldRenderer(5, 0);
    public static final FieldRenderer INT_FORMAT = new FieldRenderer(6, 0);
    /** A line the signalling tool writes on its error stream becomes the capture's last error. */
    public static final FieldRenderer DIAG_LINE = new FieldRenderer(7, 0);

    public final int kind;
    public final int threshold;

    public FieldRenderer(int kind, int threshold) {
        super(1);
        this.kind = kind;
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(((Number) obj).intValue() >= this.threshold);
            case 1:
                return Integer.valueOf(((CellSnapshot2) obj).rsrp);
            case 2:
                return Integer.valueOf(((CellSnapshot2) obj).sinr);
            case 3:
                return Integer.valueOf(((CellSnapshot2) obj).rsrq);
            case 4: {
                Map.Entry entry = (Map.Entry) obj;
                return entry.getKey() + " " + entry.getValue();
            }
            case 5: {
                Map.Entry entry = (Map.Entry) obj;
                double[] sums = (double[]) entry.getValue();
                return ((BandSpec) entry.getKey()).label() + ": " + CellAnalysis2.formatNumber(sums[0] / sums[1]) + " avg, "
                        + ((int) sums[1]) + " samples";
            }
            case 6:
                return String.valueOf(((Number) obj).intValue());
            default: {
                String line = (String) obj;
                if (!kotlin.text.StringsKt.isBlank(line)) {
                    SignallingCapture.lastError = line;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
