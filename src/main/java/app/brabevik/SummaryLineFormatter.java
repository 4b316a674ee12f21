package app.brabevik;

/**
 * Line formatter for the recording summary of the PDF report; kind 3 adds, to the live count of
 * PCI conflict events, the number of mod-3 places Mod3Report finds on the route of report.
 */
public final class SummaryLineFormatter extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final DriveTestReport report;

    public SummaryLineFormatter(int kind, DriveTestReport report) {
        super(1);
        this.kind = kind;
        this.report = report;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 3:
            default: {
                String line = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(line, "line");
                // Only the live conflict line gets the places; every other line stays as recorded.
                if (!line.startsWith("PCI conflict events")) {
                    return line;
                }
                try {
                    ReportResult places = Mod3Report.buildReportKeepingState(this.report);
                    return line + "  |  mod-3 places on the route: " + places.mod3Places;
                } catch (Exception e) {
                    return line;
                }
            }
        }
    }
}
