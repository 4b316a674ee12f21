package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** The name of a recording (DriveTestReport.sessionId) in the baseline list of the anomaly report. */
public final class ReportLambdas extends Lambda implements Function1 {
    public static final ReportLambdas recordingName = new ReportLambdas();

    public ReportLambdas() {
        super(1);
    }

    @Override
    public final Object invoke(Object obj) {
        return ((DriveTestReport) obj).sessionId;
    }
}
