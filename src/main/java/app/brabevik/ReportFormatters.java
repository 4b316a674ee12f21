package app.brabevik;

import java.util.Locale;

import kotlin.Pair;

/**
 * The joinToString transforms of the PDF report (ReportBuilder). kind selects the text: a project
 * field Pair(label, value) gives "label: value"; a network share Pair(network, percent) gives
 * "network 85%".
 */
public final class ReportFormatters extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public static final ReportFormatters PROJECT_FIELD = new ReportFormatters(1, 0);
    public static final ReportFormatters PROJECT_FIELD_COMPARE = new ReportFormatters(1, 1);
    public static final ReportFormatters NETWORK_SHARE = new ReportFormatters(1, 2);
    public final int kind;

    public ReportFormatters(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        Pair pair = (Pair) obj;
        switch (this.kind) {
            case 0:
            case 1:
                return pair.getFirst() + ": " + pair.getSecond();
            default:
                return pair.getFirst() + " " + String.format(Locale.US, "%.0f", ((Number) pair.getSecond()).doubleValue()) + "%";
        }
    }
}
