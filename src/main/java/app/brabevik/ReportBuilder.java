/*
 * Builds two PDF reports from recorded drive tests, returned as byte arrays: a full report for one
 * drive, and a comparison of two drives as before/after or operator A vs B. Each builder runs the
 * analysis helpers on the DriveTestReport and then lays out sections from top to bottom on one
 * PdfReportWriter, whose cursorY moves down as paragraphs, tables and drawings are added. Analyses
 * wrapped in try blocks fall back to an empty list or null, so a failure drops only the sections
 * that depend on them. Most sections are skipped when their data is empty. The small format
 * helpers print NaN, null and Integer.MAX_VALUE values as "-". The two static date formats are
 * shared by both builders.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/** Builds the drive-test report and the before/after (or operator A vs B) comparison report as PDF bytes. */
public abstract class ReportBuilder {
    /**
     * dtFmt prints the session start in the report headers and the previous trip's start; tFmt
     * prints the time of each event row. Both use Locale.US, so digits and separators do not
     * change with the device locale.
     */
    public static final SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat tFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * aiMarkdown takes precedence over aiText, and both may be null. sector and cmp may also be
     * null, which drops their sections. labels maps an anomaly key to "not" (hide it) or "real"
     * (mark it confirmed). sites is passed to the worst-area, recommendation and PCI-audit
     * analyses, and rrc is passed to the recommendations.
     */
    public static byte[] buildReport(DriveTestReport d, String aiMarkdown, String aiText, EventEntry sector, ProjectInfo info,
            KpiThresholds th, List sites, List rrc, SectorReport cmp, Map labels) {
        try {
            // This single empty list is the fallback for the handover, worst-area and
            // recommendation results when their analysis throws.
            List empty = CollectionsKt.emptyList();
            // The writer is named after the session. startPage must run before anything is drawn,
            // and finishPage must run before the document is written out at the end.
            PdfReportWriter rb = new PdfReportWriter(d.sessionId);
            rb.startPage();
            PdfReportWriter.addParagraph$default(rb, "BrabeVik - Drive Test Report", 22.0F, true, rb.colorAccent, 0.0F, 2.0F, 16);
            String startText = dtFmt.format(new Date(d.startMs));
            String model = Build.MODEL;
            StringBuilder header = new StringBuilder();
            // The header line joins session id, start time and device model with "   |   ", for
            // example "S12   |   <start>   |   <model>".
            ViewUtilsKt.appendFourStrings(header, d.sessionId, "   |   ", startText, "   |   ");
            PdfReportWriter.addParagraph$default(rb, header.append(model).toString(), 9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);

            // Only the client, project and engineer values that are not blank are kept, so the
            // header line shows one, two or three of them, joined with the same separator as the
            // line above.
            List projectFields = CollectionsKt.listOf(new Pair[]{TuplesKt.to("Client", (String) info.client),
                    TuplesKt.to("Project / area", (String) info.project), TuplesKt.to("Engineer", (String) info.engineer)});
            ArrayList filled = new ArrayList<>();
            for (Object field : projectFields) {
                if (!StringsKt.isBlank((CharSequence) ((Pair) field).getSecond())) {
                    filled.add(field);
                }
            }
            // When all three project fields are blank, an empty paragraph is added in place of the
            // project line.
            if (!filled.isEmpty()) {
                PdfReportWriter.addParagraph$default(rb, CollectionsKt.joinToString(filled, "   |   ", "", "", -1, "...", ReportFormatters.PROJECT_FIELD),
                        10.0F, true, rb.colorText, 0.0F, 6.0F, 16);
            } else {
                PdfReportWriter.addParagraph$default(rb, "", 0.0F, false, 0, 0.0F, 4.0F, 30);
            }

            // The KPI summary is computed against the user's thresholds, and every row of the
            // executive summary, and so the verdict, is derived from it.
            KpiSummary kpi = CellAnalysis2.summarize(d, th);
            List handovers;
            // The handover list feeds the key findings and the Handover audit. mod3 feeds the
            // findings and the Mod 3 hot spots. worstAreas feeds the findings and the Worst areas
            // table. Each analysis is guarded on its own, so one failure leaves the others in
            // place.
            try {
                // analyzeHandovers returns a Pair, and only its first element, the per-handover
                // list, is used here.
                handovers = (List) CellAnalysis2.analyzeHandovers(d).getFirst();
            } catch (Exception ex) {
                handovers = empty;
            }
            ReportResult mod3;
            try {
                mod3 = Mod3Report.buildReportKeepingState(d);
            } catch (Exception ex) {
                mod3 = null;
            }
            Collection worstAreas;
            try {
                worstAreas = CoverageProblemFinder.analyzeWorstAreas(d, sites);
            } catch (Exception ex) {
                worstAreas = empty;
            }

            rb.drawSectionHeader("Executive summary");
            // Each Row holds label, measured value, target text and a tri-state ok: TRUE is a
            // pass, FALSE a miss, and null means the target was not judged. The RSRP,
            // handover-rate and outage rows always get a non-null ok.
            Row rsrpRow = new Row(ViewUtilsKt.concatStringIntString(th.rsrpDbm, "RSRP >= ", " dBm"),
                    formatMetric(kpi.rsrpPct).concat("%"), ViewUtilsKt.concatStringIntString(th.rsrpPct, ">= ", "%"),
                    kpi.rsrpPct >= th.rsrpPct);
            // Without SINR samples the row shows "n/a" and ok is null, so SINR counts neither as
            // missed nor as checked.
            Boolean sinrOk = kpi.sinrSamples == 0 ? null : Boolean.valueOf(kpi.sinrPct >= th.sinrPct);
            Row sinrRow = new Row(ViewUtilsKt.concatStringIntString(th.sinrDb, "SINR >= ", " dB"),
                    kpi.sinrSamples == 0 ? "n/a" : formatMetric(kpi.sinrPct).concat("%"),
                    ViewUtilsKt.concatStringIntString(th.sinrPct, ">= ", "%"), sinrOk);
            Row handoverRow = new Row("Handovers per minute", formatMetric(kpi.handoversPerMin),
                    ViewUtilsKt.concatStringInt("<= ", th.handoversPerMin), kpi.handoversPerMin <= th.handoversPerMin);
            // A drive with zero ping-pongs gets null rather than a pass, shows "-", and drops out
            // of the checked count. With 2 ping-pongs at a 12.5 % share against a 10 % target, ok
            // is FALSE.
            Boolean pingPongOk = kpi.pingPongs == 0 ? null : Boolean.valueOf(kpi.pingPongShare <= th.pingPongPct);
            Row pingPongRow = new Row("Ping-pong share of handovers",
                    kpi.pingPongs == 0 ? "-" : formatMetric(kpi.pingPongShare).concat("%"),
                    ViewUtilsKt.concatStringIntString(th.pingPongPct, "<= ", "%"), pingPongOk);
            // The value reads like "3 (42 s)": the outage count, then total outage seconds in
            // brackets. The target text is "0", and the row passes only when there were no outages
            // at all.
            Row outageRow = new Row("Service outages",
                    ViewUtilsKt.appendIntAndString(new StringBuilder().append(kpi.outages).append(" ("), kpi.outageSeconds, " s)"),
                    "0", kpi.outages == 0);
            // A NaN ping average means no ping was measured: the value shows "n/a" and ok is null.
            Row pingRow = new Row("Ping average",
                    Double.isNaN(kpi.pingAvgMs) ? "n/a" : formatMetric(kpi.pingAvgMs).concat(" ms"),
                    ViewUtilsKt.concatStringIntString(th.pingMs, "<= ", " ms"),
                    Double.isNaN(kpi.pingAvgMs) ? null : Boolean.valueOf(kpi.pingAvgMs <= th.pingMs));
            // The order of this list sets the order of the KPI table rows and of the KPI misses
            // among the key findings.
            List kpiRows = CollectionsKt.listOf(new Row[]{rsrpRow, sinrRow, handoverRow, pingPongRow, outageRow, pingRow});

            // missed counts FALSE rows and checked counts every non-null row. With the SINR and
            // ping-pong rows null and one of the other four failing, missed = 1 and checked = 4.
            int missed = 0;
            int checked = 0;
            for (Object o : kpiRows) {
                Row row = (Row) o;
                if (Boolean.FALSE.equals(row.getOk())) {
                    missed++;
                }
                if (row.getOk() != null) {
                    checked++;
                }
            }
            String verdict;
            // The sample check comes first, so an empty recording never gets a GOOD verdict.
            // Otherwise two or fewer misses gives for example "ACCEPTABLE WITH ISSUES: 2 of 5
            // targets missed.", and three or more gives "BELOW TARGET: …".
            if (kpi.samples == 0) {
                verdict = "No usable measurements in this recording.";
            } else if (missed == 0) {
                verdict = ViewUtilsKt.concatStringIntString(checked, "GOOD: all ", " checked targets are met.");
            } else {
                verdict = ViewUtilsKt.concatMixedFive(missed <= 2 ? "ACCEPTABLE WITH ISSUES: " : "BELOW TARGET: ", missed,
                        " of ", checked, " targets missed.");
            }
            // Green is used only when nothing was missed and there were samples. The "No usable
            // measurements" verdict is therefore drawn in red as well.
            PdfReportWriter.addParagraph$default(rb, verdict, 12.0F, true,
                    missed == 0 && kpi.samples > 0 ? Color.rgb(46, 125, 50) : Color.rgb(198, 40, 40), 0.0F, 4.0F, 16);

            // Duration is split with integer division and remainder: 754 s becomes "12 min 34 s".
            // Distance is metres / 1000 with two decimals, so 8340 m becomes "8.34 km".
            int duration = d.durationS;
            PdfReportWriter.addParagraph$default(rb, duration / 60 + " min " + duration % 60 + " s, "
                    + String.format(Locale.US, "%.2f", d.getDistanceMeters() / 1000.0) + " km, "
                    + d.getReadings().size() + " readings. Average RSRP " + formatMetric(d.avgRsrp) + " dBm.", 9.0F, false,
                    rb.getMutedColor(), 0.0F, 4.0F, 20);

            // Each status maps from ok: TRUE is "PASS", FALSE is "FAIL", and null (not judged) is
            // "-".
            ArrayList kpiTable = new ArrayList<>();
            for (Object o : kpiRows) {
                Row row = (Row) o;
                Boolean ok = row.getOk();
                String status;
                if (Boolean.TRUE.equals(ok)) {
                    status = "PASS";
                } else if (Boolean.FALSE.equals(ok)) {
                    status = "FAIL";
                } else {
                    status = "-";
                }
                kpiTable.add(CollectionsKt.listOf(new String[]{row.kpi, row.value, row.target, status}));
            }
            // The second argument of subtractFloat is the sum of the fixed columns (80 + 70 + 50
            // = 200), and every table below follows the same pattern. Changing a fixed width means
            // changing that sum too.
            rb.drawTable(CollectionsKt.listOf(new String[]{"KPI", "Result", "Target", "Status"}), kpiTable,
                    CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 200.0F), 80.0F, 70.0F, 50.0F}));

            // The recording summary text is taken from d.operator. It feeds both the score line
            // here and the Recording summary section near the end, and a null value skips both.
            String summaryText = d.operator;
            String scoreLine = null;
            if (summaryText != null) {
                // The search is case-sensitive, and only the first line with the score prefix is
                // used.
                for (Object line : StringsKt.lines(summaryText)) {
                    if (StringsKt.startsWith((String) line, "BrabeVik score:", false)) {
                        scoreLine = (String) line;
                        break;
                    }
                }
            }
            // A fixed explanation of the score weights is appended to the score line taken from
            // the summary text.
            if (scoreLine != null) {
                PdfReportWriter.addParagraph$default(rb, scoreLine.concat("  (40% coverage RSRP better than -100 dBm, 25% SINR, 20% service availability, 15% stability: minus penalties for ping-pongs and outages)"),
                        9.0F, true, rb.colorText, 0.0F, 3.0F, 16);
            }
            PdfReportWriter.addParagraph$default(rb, "Targets are the ones set in the app (Analysis menu > KPI targets); replace them with your contract values.",
                    8.0F, false, rb.getMutedColor(), 0.0F, 6.0F, 20);

            // Findings are appended in a fixed order: KPI misses, handover counts, mod-3 clashes,
            // fallbacks, then up to three worst areas. Only the first 8 are printed, so the later
            // kinds are cut first.
            ArrayList findings = new ArrayList<>();
            for (Object o : kpiRows) {
                Row row = (Row) o;
                if (Boolean.FALSE.equals(row.getOk())) {
                    findings.add(row.kpi + ": measured " + row.value + ", target " + row.target + ".");
                }
            }
            // The classification uses index 1 for late, 3 for wrong cell and 4 for ping-pong,
            // while isTooEarly() is a separate check. The Handover audit below repeats these
            // rules, so a change to the codes must be made in both places.
            int late = 0;
            int early = 0;
            int wrongCell = 0;
            int pingPong = 0;
            for (Object o : handovers) {
                BandInfo handover = (BandInfo) o;
                if (handover.index == 1) {
                    late++;
                }
                if (handover.isTooEarly()) {
                    early++;
                }
                if (handover.index == 3) {
                    wrongCell++;
                }
                if (handover.index == 4) {
                    pingPong++;
                }
            }
            // The sentence is added only when at least one problem was counted. The "of N" total
            // is every handover analysed, including the ones with no problem.
            if (late + early + wrongCell + pingPong > 0) {
                findings.add(ViewUtilsKt.newBuilderMixed("Handovers: ", late, " late, ", early, " too early, ").append(wrongCell)
                        .append(" to the wrong cell, ").append(pingPong).append(" ping-pong (of ").append(handovers.size())
                        .append("). See Handover audit.").toString());
            }
            // mod3 is null when its analysis threw. The finding needs at least one clashing place
            // or one handover between equal-mod-3 cells.
            if (mod3 != null && (mod3.mod3Places > 0 || mod3.mod3Handovers > 0)) {
                findings.add("PCI mod-3 clashes: " + mod3.mod3Places + " places, " + mod3.mod3Handovers
                        + " handovers between cells with the same PCI mod 3.");
            }
            if (!d.getFallbacks().isEmpty()) {
                findings.add(ViewUtilsKt.concatMixedFive("The phone fell back to 3G/2G ", d.getFallbacks().size(), " time(s), ",
                        d.totalFallbackSeconds(), " s in total."));
            }
            // At most the first three worst areas are turned into findings, in the order the
            // analysis returned them.
            for (Object o : CollectionsKt.take(worstAreas, 3)) {
                WorstArea area = (WorstArea) o;
                findings.add(CoverageProblemFinder.getCauseName(area.getKind()) + " near "
                        + String.format(Locale.US, "%.5f, %.5f", area.lat, area.lon) + ": "
                        + CoverageProblemFinder.getAdvice(area.getKind()));
            }
            PdfReportWriter.addParagraph$default(rb, "Key findings", 11.0F, true, 0, 0.0F, 3.0F, 24);
            if (findings.isEmpty()) {
                PdfReportWriter.addParagraph$default(rb, "\u2022 No problem found against the targets.", 0.0F, false, 0, 8.0F, 0.0F, 46);
            } else {
                // Each finding becomes its own bulleted paragraph. Findings past the eighth are
                // not printed.
                for (Object finding : CollectionsKt.take(findings, 8)) {
                    PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatTwo("\u2022 ", (String) finding), 0.0F, false, 0, 8.0F, 0.0F, 46);
                }
            }

            // The rrc capture is an input to the analysis and also decides whether the intro
            // sentence mentions RRC/NAS signalling.
            List recommendations = empty;
            try {
                recommendations = HandoverAnalyzer.INSTANCE.buildFindings(d, sites, rrc);
            } catch (Exception ex) {
                // recommendations are optional; the section is left out on failure
            }
            if (!recommendations.isEmpty()) {
                rb.drawSectionHeader("Recommendations");
                PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatThree("Ranked by how often each pattern repeated in this drive. Each item cites the actual measurements behind it",
                        !rrc.isEmpty() ? ", including nearby RRC/NAS signalling from the attached capture" : "",
                        " - not a generic tip."), 9.0F, false, rb.getMutedColor(), 0.0F, 6.0F, 20);
                // Recommendations are numbered from 1 in the order buildFindings returned them.
                int number = 0;
                for (Object o : recommendations) {
                    number++;
                    rb.drawFinding(number, (Recommendation) o);
                }
            }

            rb.drawSectionHeader("Overview");
            // The network time shares are sorted with SortComparator(0) and joined with ", ", each
            // pair formatted by ReportFormatters.NETWORK_SHARE.
            String[] networkShare = {"Network time share",
                    CollectionsKt.joinToString(CollectionsKt.sortedWith(MapsKt.toList((Map) d.networkTimeShares.getValue()), new SortComparator(0)), ", ", "", "", -1, "...", ReportFormatters.NETWORK_SHARE)};
            // The capacity of 7 matches the largest number of rows: five fixed rows, the optional
            // fallback row and the cell-change row.
            ArrayList overview = new ArrayList<>(7);
            overview.add(CollectionsKt.listOf(new String[]{"Duration", d.durationS / 60 + " min " + d.durationS % 60 + " s"}));
            overview.add(CollectionsKt.listOf(new String[]{"Distance (GPS)",
                    String.format(Locale.US, "%.2f", d.getDistanceMeters() / 1000.0).concat(" km")}));
            overview.add(CollectionsKt.listOf(new String[]{"Readings", String.valueOf(d.getReadings().size())}));
            overview.add(CollectionsKt.listOf(new String[]{"MCC/MNC", d.mccMnc}));
            overview.add(CollectionsKt.listOf(networkShare));
            // The fallback row appears only when the phone actually fell back to 3G/2G.
            if (!d.getFallbacks().isEmpty()) {
                overview.add(CollectionsKt.listOf(new String[]{"Fallbacks to 3G / 2G",
                        d.getFallbacks().size() + " (" + d.totalFallbackSeconds() + " s on 3G/2G)"}));
            }
            // These three lists are reused by the Mobility and Loss of service sections below.
            List cellChanges = d.cellChanges;
            List pingPongs = d.pingPongs;
            List outages = d.outages;
            // The value reads like "42 / 3 / 1": the cell-change, ping-pong and outage counts, in
            // that order.
            overview.add(CollectionsKt.listOf(new String[]{"Cell changes / ping-pong / outages",
                    cellChanges.size() + " / " + pingPongs.size() + " / " + outages.size()}));
            // The Item column is a fixed 170 pt, and the value column gets the rest of the content
            // width.
            rb.drawTable(CollectionsKt.listOf(new String[]{"Item", "Value"}), (List) CollectionsKt.listOf(overview.toArray(new List[overview.size()])),
                    CollectionsKt.listOf(new Float[]{170.0F, ViewUtilsKt.subtractFloat(rb, 170.0F)}));

            // formatInt turns a null or Integer.MAX_VALUE minimum, maximum or 10th percentile into
            // "-". formatMetric does the same for a NaN average.
            rb.drawSectionHeader("Signal quality");
            rb.drawTable(CollectionsKt.listOf(new String[]{"Metric", "Value"}),
                    (List) CollectionsKt.listOf(new List[]{CollectionsKt.listOf(new String[]{"RSRP avg / min / max (dBm)",
                            formatMetric(d.avgRsrp) + " / " + formatInt(d.getMinRsrp()) + " / " + formatInt(d.getMaxRsrp())}),
                            CollectionsKt.listOf(new String[]{"RSRP 10th percentile (dBm)", formatInt(d.getP10Rsrp())}),
                            CollectionsKt.listOf(new String[]{"RSRQ avg (dB)", formatMetric(d.getRsrqAvg())}),
                            CollectionsKt.listOf(new String[]{"SINR avg (dB) / readings below 0 dB",
                                    formatMetric(d.getSinrAvg()) + " / "
                                            + String.format(Locale.US, "%.0f", d.getPctSinrBelow0()) + "%"}),
                            CollectionsKt.listOf(new String[]{"Phone download speed avg while active / max (Mbps)",
                                    ViewUtilsKt.joinThree(formatMetric(((Number) d.throughputAvg.getValue()).doubleValue()), " / ",
                                            formatMetric(((Number) d.throughputMax.getValue()).doubleValue()))})}),
                    CollectionsKt.listOf(new Float[]{230.0F, ViewUtilsKt.subtractFloat(rb, 230.0F)}));
            // The chart, the quality distribution and the NR section appear in the order of these
            // calls. Each draws straight from d.
            rb.drawRsrpChart(d);
            rb.drawQualityDistribution(d);
            addNrSection(rb, d);
            // Room is requested before the Route header is drawn, not between the header and the
            // map.
            rb.ensureSpace(330.0F);
            rb.drawSectionHeader("Route");
            rb.drawRouteMap(d);

            rb.drawSectionHeader("Mobility: cell changes and ping-pong");
            // This prints for example "Cell changes: 42 (of which only the frequency changed, same
            // PCI: 5). Ping-pong events: 3."
            PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.appendIntAndString(ViewUtilsKt.newBuilderMixed("Cell changes: ",
                    cellChanges.size(), " (of which only the frequency changed, same PCI: ", d.countSamePciChanges(),
                    "). Ping-pong events: "), pingPongs.size(), "."), 0.0F, false, 0, 0.0F, 0.0F, 62);
            if (!cellChanges.isEmpty()) {
                List transitionHeader = CollectionsKt.listOf(new String[]{"Most frequent transitions (PCI (EARFCN))", "Count"});
                ArrayList rows = new ArrayList<>();
                // Changes are grouped by the key CellMapper gives each one and counted. The
                // counted pairs are sorted with SortComparator(14), and the first 8 become table
                // rows.
                for (Object o : CollectionsKt.take(CollectionsKt.sortedWith(MapsKt.toList(GroupingKt.eachCount(new CellMapper(cellChanges, 8))),
                        new SortComparator(14)), 8)) {
                    Pair pair = (Pair) o;
                    rows.add(CollectionsKt.listOf(new String[]{(String) pair.getFirst(), String.valueOf(((Number) pair.getSecond()).intValue())}));
                }
                rb.drawTable(transitionHeader, rows, CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 60.0F), 60.0F}));
            }
            if (!pingPongs.isEmpty()) {
                List pairHeader = CollectionsKt.listOf(new String[]{"Ping-pong pairs", "Count"});
                ArrayList rows = new ArrayList<>();
                // topPingPongPairs(6) supplies up to six labelled pairs, each with its count.
                for (Object o : d.topPingPongPairs(6)) {
                    Pair pair = (Pair) o;
                    rows.add(CollectionsKt.listOf(new String[]{(String) pair.getFirst(), String.valueOf(((Number) pair.getSecond()).intValue())}));
                }
                rb.drawTable(pairHeader, rows, CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 60.0F), 60.0F}));
            }

            if (!d.getFallbacks().isEmpty()) {
                rb.drawSectionHeader("Fallback to 3G / 2G");
                PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatMixedFive("The phone left LTE ", d.getFallbacks().size(),
                        " time(s) for 3G/2G (", d.totalFallbackSeconds(),
                        " s). Last LTE reading before each move, and the first one after returning:"), 0.0F, false, 0, 0.0F,
                        0.0F, 62);
                List fallbackHeader = CollectionsKt.listOf(new String[]{"Time", "To", "Dur (s)", "LTE before (PCI, RSRP/RSRQ)",
                        "3G/2G cell", "LTE after", "Location"});
                ArrayList rows = new ArrayList<>();
                // At most 15 fallback events are listed, even though the sentence above reports
                // the full count.
                for (Object o : CollectionsKt.take(d.getFallbacks(), 15)) {
                    FallbackEvent fallback = (FallbackEvent) o;
                    String time = tFmt.format(new Date(fallback.getTimeMs()));
                    String target = fallback.getTargetRat();
                    // The duration is truncated to whole seconds: an event lasting 2500 ms shows
                    // "2".
                    String seconds = String.valueOf((int) ((fallback.endMs - fallback.startMs) / 1000));
                    String before;
                    // rsrpBefore equal to Integer.MAX_VALUE means there was no LTE reading before
                    // the move, and the cell shows "-". Otherwise it reads "PCI RSRP/RSRQ", for
                    // example "123 -105/-14", with a missing PCI or RSRQ printed as "-".
                    if (fallback.rsrpBefore != Integer.MAX_VALUE) {
                        String pciBefore = formatInt(fallback.getPciBefore());
                        String rsrqBefore = formatInt(fallback.getRsrqBefore());
                        before = pciBefore + " " + fallback.rsrpBefore + "/" + rsrqBefore;
                    } else {
                        before = "-";
                    }
                    String legacy = fallback.getLegacyCell();
                    String legacyCell = legacy.length() == 0 ? "-" : legacy;
                    // The "LTE after" cell shows only PCI and RSRP, and "-" when rsrpAfter is
                    // Integer.MAX_VALUE.
                    String after = fallback.rsrpAfter != Integer.MAX_VALUE
                            ? formatInt(Integer.valueOf(fallback.getPciAfter())) + " " + fallback.rsrpAfter : "-";
                    String place;
                    // Coordinates in this table use 4 decimals, while most other tables use 5.
                    if (fallback.lat != null && fallback.lon != null) {
                        place = String.format(Locale.US, "%.4f, %.4f", fallback.lat, fallback.lon);
                    } else {
                        place = "-";
                    }
                    rows.add(CollectionsKt.listOf(new String[]{time, target, seconds, before, legacyCell, after, place}));
                }
                // The 3G/2G cell column gets what is left of the content width after the six fixed
                // columns, which add up to 382 pt.
                rb.drawTable(fallbackHeader, rows, CollectionsKt.listOf(new Float[]{48.0F, 28.0F, 34.0F, 120.0F,
                        rb.getContentWidth() - 48.0F - 28.0F - 34.0F - 120.0F - 70.0F - 82.0F, 70.0F, 82.0F}));
            }

            if (!d.calls.isEmpty()) {
                rb.drawSectionHeader("Calls");
                PdfReportWriter.addParagraph$default(rb, "Radio conditions during each call (a '!' marks a fallback to 3G/2G or a call that was not completed):",
                        0.0F, false, 0, 0.0F, 0.0F, 62);
                List callHeader = CollectionsKt.listOf(new String[]{"Time", "Call", "Location"});
                ArrayList rows = new ArrayList<>();
                // Only the first 20 calls are listed.
                for (Object o : CollectionsKt.take(d.calls, 20)) {
                    CallRecord call = (CallRecord) o;
                    String time = tFmt.format(new Date(call.getTimeMs()));
                    // removePrefix leaves the text unchanged when it does not start with "Call
                    // ended ".
                    String text = StringsKt.removePrefix(call.text, "Call ended ");
                    String place;
                    if (call.lat != null && call.lon != null) {
                        place = String.format(Locale.US, "%.4f, %.4f", call.lat, call.lon);
                    } else {
                        place = "-";
                    }
                    rows.add(CollectionsKt.listOf(new String[]{time, text, place}));
                }
                // The call-text column gets the content width minus the 48 pt time column and the
                // 82 pt location column.
                rb.drawTable(callHeader, rows, CollectionsKt.listOf(new Float[]{48.0F, rb.getContentWidth() - 48.0F - 82.0F, 82.0F}));
            }

            if (!outages.isEmpty()) {
                rb.drawSectionHeader("Loss of service");
                List outageHeader = CollectionsKt.listOf(new String[]{"Time", "Duration (s)", "Location"});
                ArrayList rows = new ArrayList<>();
                // Only the first 15 outages are listed.
                for (Object o : CollectionsKt.take(outages, 15)) {
                    Outage outage = (Outage) o;
                    String time = tFmt.format(new Date(outage.timeMs));
                    String seconds = String.valueOf(outage.durationS);
                    String place;
                    if (outage.lat != null && outage.lon != null) {
                        place = String.format(Locale.US, "%.5f, %.5f", outage.lat, outage.lon);
                    } else {
                        place = "-";
                    }
                    rows.add(CollectionsKt.listOf(new String[]{time, seconds, place}));
                }
                rb.drawTable(outageHeader, rows, CollectionsKt.listOf(new Float[]{90.0F, 90.0F, ViewUtilsKt.subtractFloat(rb, 180.0F)}));
            }

            ArrayList weakest = d.weakSpots(8);
            // weakSpots returns a list of up to the number asked for. An empty list leaves out
            // the section.
            if (!weakest.isEmpty()) {
                rb.drawSectionHeader("Weakest spots");
                List weakHeader = CollectionsKt.listOf(new String[]{"Time", "RSRP (dBm)", "PCI", "Location"});
                ArrayList rows = new ArrayList<>();
                for (Object o : weakest) {
                    WeakSpot spot = (WeakSpot) o;
                    // RSRP is printed as a plain number, and the PCI goes through formatInt so
                    // that an unknown value shows "-".
                    rows.add(CollectionsKt.listOf(new String[]{tFmt.format(new Date(spot.timeMs)), String.valueOf(spot.rsrp),
                            formatInt(spot.pci), String.format(Locale.US, "%.5f, %.5f", spot.lat, spot.lon)}));
                }
                rb.drawTable(weakHeader, rows, CollectionsKt.listOf(new Float[]{80.0F, 80.0F, 60.0F, ViewUtilsKt.subtractFloat(rb, 220.0F)}));
            }

            // Anomalies labelled "not" are filtered out. Unlabelled anomalies and those with any
            // other label stay in the table.
            List anomalies = CellDetector.detectCells(d);
            ArrayList shown = new ArrayList<>();
            for (Object o : anomalies) {
                if (!Objects.equals(labels.get(((SignalSample3) o).key), "not")) {
                    shown.add(o);
                }
            }
            // For example, 7 anomalies with 2 labelled "not" give 5 rows and the note "2 place(s)
            // … are hidden." When every anomaly is hidden, the section and the note are both left
            // out.
            int hidden = anomalies.size() - shown.size();
            if (!shown.isEmpty()) {
                rb.drawSectionHeader("Unusual places");
                PdfReportWriter.addParagraph$default(rb, "Sudden drops that do not fit the readings just before and after them, found automatically on the phone. They show WHERE something odd happened, not WHY: a tunnel, a turn, a handover or interference are all possible. Check on site.",
                        9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                List anomalyHeader = CollectionsKt.listOf(new String[]{"Time", "What", "Value / expected", "Lasted", "PCI", "Cell change",
                        "Location"});
                ArrayList rows = new ArrayList<>();
                for (Object o : shown) {
                    // Several columns are filled from fields whose names differ from the headers:
                    // rsrp and rsrq fill "Value / expected", sinr fills "Lasted", and tech fills
                    // "Cell change".
                    SignalSample3 anomaly = (SignalSample3) o;
                    String time = tFmt.format(new Date(anomaly.t));
                    // A "real" label appends " (confirmed)" to the What column, for example "LTE
                    // drop (confirmed)".
                    String confirmed = Objects.equals(labels.get(anomaly.key), "real") ? " (confirmed)" : "";
                    String what = anomaly.net + " drop" + confirmed;
                    String values = anomaly.rsrp + " / " + anomaly.rsrq;
                    String lasted = ViewUtilsKt.appendIntAndString(new StringBuilder(), anomaly.sinr, " s");
                    String pci = formatInt(anomaly.pci);
                    String cellChange = anomaly.tech == null ? "-" : anomaly.tech;
                    String place;
                    if (anomaly.lat != null && anomaly.lon != null) {
                        place = String.format(Locale.US, "%.5f, %.5f", anomaly.lat, anomaly.lon);
                    } else {
                        place = "-";
                    }
                    rows.add(CollectionsKt.listOf(new String[]{time, what, values, lasted, pci, cellChange, place}));
                }
                rb.drawTable(anomalyHeader, rows, CollectionsKt.listOf(new Float[]{54.0F, 78.0F, 66.0F, 40.0F, 34.0F, 70.0F,
                        ViewUtilsKt.subtractFloat(rb, 342.0F)}));
                if (hidden > 0) {
                    PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatIntAndString(hidden, " place(s) you marked \"not a problem\" are hidden."),
                            8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
                }
            }

            // The comparison with the previous trip is optional. cmp being null leaves out the
            // whole section.
            if (cmp != null) {
                rb.drawSectionHeader("Compared with the previous trip");
                String previousName = cmp.getPreviousName();
                String previousStart = dtFmt.format(new Date(cmp.getPreviousStartMs()));
                int sharedSquares = cmp.getSharedSquares();
                int squares = cmp.getSquares();
                // The sentence reports the shared 30 m squares against this trip's total, for
                // example "120 squares of 30 m are on both trips (this trip has 150)."
                PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.newBuilderStrings("Previous recording: ", previousName, " (", previousStart, "). ")
                        .append(sharedSquares).append(" squares of 30 m are on both trips (this trip has ").append(squares)
                        .append("). Different time, load or weather also change the numbers: this says better or worse than last time, not why.")
                        .toString(), 9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                // The deltas use formatDelta, so they carry an explicit sign, and a NaN delta
                // shows "-". The percentages use formatMetric.
                rb.drawTable(CollectionsKt.listOf(new String[]{"Measure", "Result"}),
                        (List) CollectionsKt.listOf(new List[]{CollectionsKt.listOf(new String[]{"Average RSRP change (dB)", formatDelta(cmp.getRsrpDelta())}),
                                CollectionsKt.listOf(new String[]{"Average SINR change (dB)", formatDelta(cmp.getSinrDelta())}),
                                CollectionsKt.listOf(new String[]{"Squares clearly worse (6 dB or more)", formatMetric(cmp.getWorsePct()).concat("%")}),
                                CollectionsKt.listOf(new String[]{"Squares clearly better (6 dB or more)", formatMetric(cmp.getBetterPct()).concat("%")}),
                                CollectionsKt.listOf(new String[]{ViewUtilsKt.concatStringIntString(th.rsrpDbm, "Squares at or above ", " dBm"),
                                        formatMetric(cmp.getTargetPctBefore()) + "% before, " + formatMetric(cmp.getTargetPctNow()) + "% now"})}),
                        CollectionsKt.listOf(new Float[]{230.0F, ViewUtilsKt.subtractFloat(rb, 230.0F)}));
                if (!cmp.worsePlaces.isEmpty()) {
                    PdfReportWriter.addParagraph$default(rb, "Places that got worse", 10.0F, true, 0, 0.0F, 2.0F, 24);
                    List worseHeader = CollectionsKt.listOf(new String[]{"Before (dBm)", "Now (dBm)", "Change (dB)", "SINR change (dB)",
                            "Location"});
                    ArrayList rows = new ArrayList<>();
                    for (Object o : cmp.worsePlaces) {
                        Metrics place = (Metrics) o;
                        // The fields are used as follows: third is the earlier RSRP, fourth the
                        // current RSRP, fifth the SINR change, and first/second the
                        // latitude/longitude. Before -95.0 and now -103.5 give a change of "-8.5".
                        rows.add(CollectionsKt.listOf(new String[]{formatMetric(place.third), formatMetric(place.fourth),
                                formatDelta(place.fourth - place.third), formatDelta(place.fifth),
                                String.format(Locale.US, "%.5f, %.5f", place.first, place.second)}));
                    }
                    rb.drawTable(worseHeader, rows, CollectionsKt.listOf(new Float[]{66.0F, 62.0F, 66.0F, 84.0F,
                            ViewUtilsKt.subtractFloat(rb, 278.0F)}));
                }
            }

            if (!d.speedTests.isEmpty()) {
                rb.drawSectionHeader("Speed tests");
                List speedHeader = CollectionsKt.listOf(new String[]{"Time", "Download (Mbps)", "Upload (Mbps)", "Ping (ms)"});
                ArrayList rows = new ArrayList<>();
                // Only the first 15 speed tests are listed.
                for (Object o : CollectionsKt.take(d.speedTests, 15)) {
                    SpeedResult2 test = (SpeedResult2) o;
                    rows.add(CollectionsKt.listOf(new String[]{tFmt.format(new Date(test.timeMs)), formatMetric(test.dlMbps),
                            formatMetric(test.ulMbps), formatMetric(test.pingMs)}));
                }
                rb.drawTable(speedHeader, rows, CollectionsKt.listOf(new Float[]{90.0F, 120.0F, 120.0F, ViewUtilsKt.subtractFloat(rb, 330.0F)}));
            }

            if (!d.notes.isEmpty()) {
                rb.drawSectionHeader("Field notes");
                // At most 20 field notes are printed, each as a bullet with its time.
                for (Object o : CollectionsKt.take(d.notes, 20)) {
                    FieldNote note = (FieldNote) o;
                    PdfReportWriter.addParagraph$default(rb, "\u2022 " + tFmt.format(new Date(note.timeMs)) + "  " + note.text, 0.0F,
                            false, 0, 8.0F, 0.0F, 46);
                }
            }

            if (!worstAreas.isEmpty()) {
                rb.drawSectionHeader("Worst areas and what to do");
                PdfReportWriter.addParagraph$default(rb, "The route is split into 50 m squares; neighbouring squares with the same problem are merged. Ranked by size and how weak the signal is.",
                        9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                List areaHeader = CollectionsKt.listOf(new String[]{"#", "Problem", "Length", "Position", "RSRP avg / worst", "Cells",
                        "What to try"});
                ArrayList rows = new ArrayList<>();
                int index = 0;
                for (Object o : CollectionsKt.take(worstAreas, 8)) {
                    index++;
                    WorstArea area = (WorstArea) o;
                    // The length is the square count times 50 m: 4 squares print "~200 m". The
                    // Cells column reads like "PCI 12 vs 34,56", with "-" in place of the PCI part
                    // when the serving PCI is negative.
                    rows.add(CollectionsKt.listOf(new String[]{String.valueOf(index), CoverageProblemFinder.getCauseName(area.getKind()),
                            ViewUtilsKt.concatStringIntString(area.squareCount * 50, "~", " m"),
                            String.format(Locale.US, "%.5f, %.5f", area.lat, area.lon),
                            formatMetric(area.avgRsrp) + " / " + area.worstRsrp,
                            (area.getServingPci() >= 0 ? ViewUtilsKt.concatStringInt("PCI ", area.getServingPci()) : "-")
                                    + (area.competingPcis.isEmpty() ? "" : " vs ".concat(CollectionsKt.joinToString(area.competingPcis, ",", "", "", -1, "...", null))),
                            CoverageProblemFinder.getAdvice(area.getKind())}));
                }
                rb.drawTable(areaHeader, rows, CollectionsKt.listOf(new Float[]{14.0F, 66.0F, 40.0F, 84.0F, 62.0F, 56.0F,
                        ViewUtilsKt.subtractFloat(rb, 322.0F)}));
            }

            // auditPci is called with false as its third argument. If it throws, audit becomes
            // null and the section is left out.
            PciAuditResult audit;
            try {
                audit = CellAnalysis2.auditPci(d, sites, false);
            } catch (Exception ex) {
                audit = null;
            }
            if (audit != null && !audit.conflicts.isEmpty()) {
                rb.drawSectionHeader("PCI audit (from this drive)");
                PdfReportWriter.addParagraph$default(rb, audit.conflicts.size() + " conflicting pair(s) on " + audit.cells.size()
                        + " serving cell(s): same carrier, a shared PCI group (LTE mod 6/3/30, NR mod 3/4/30) and a neighbour within 6 dB for at least 3 s. High = poor serving SINR during those seconds. Suggested PCIs are ideas to test, not a plan: they do not know the rest of the network.",
                        9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                List auditHeader = CollectionsKt.listOf(new String[]{"Serving", "Carriers", "vs PCI", "Rule", "Seconds", "Level",
                        "PCI to test"});
                ArrayList rows = new ArrayList<>();
                // At most 12 serving cells, each with at most 2 conflicts, are shown, so the table
                // has no more than 24 rows.
                for (Object o : CollectionsKt.take(audit.cells, 12)) {
                    TechGroup cell = (TechGroup) o;
                    ArrayList cellRows = new ArrayList<>();
                    int index = 0;
                    for (Object p : CollectionsKt.take(cell.pairs, 2)) {
                        CellMeasure conflict = (CellMeasure) p;
                        // The serving text joins the cell's index and tech. The carriers are
                        // joined with "/", and the rules of one conflict are joined with "+".
                        String serving = cell.index + " " + cell.tech;
                        String carriers = CollectionsKt.joinToString(cell.cells, "/", "", "", -1, "...", null);
                        String otherPci = String.valueOf(conflict.valid);
                        String rules = CollectionsKt.joinToString(conflict.values, "+", "", "", -1, "...", null);
                        String seconds = String.valueOf(conflict.count);
                        // isStable() picks "High" and everything else is "Medium", matching the
                        // intro text, where High means poor serving SINR.
                        String level = conflict.isStable() ? "High" : "Medium";
                        String suggestion;
                        // suggested PCIs are listed only on the first row of each serving cell
                        if (index == 0) {
                            // At most three suggested PCIs are joined, and an empty list prints
                            // "-".
                            String joined = CollectionsKt.joinToString(CollectionsKt.take(cell.samples, 3), ", ", "", "", -1, "...", null);
                            suggestion = joined.length() == 0 ? "-" : joined;
                        } else {
                            suggestion = "";
                        }
                        cellRows.add(CollectionsKt.listOf(new String[]{serving, carriers, otherPci, rules, seconds, level, suggestion}));
                        index++;
                    }
                    CollectionsKt.addAll(rows, cellRows);
                }
                rb.drawTable(auditHeader, rows, CollectionsKt.listOf(new Float[]{60.0F, 50.0F, 40.0F, 62.0F, 42.0F, 44.0F,
                        ViewUtilsKt.subtractFloat(rb, 298.0F)}));
            }

            if (!handovers.isEmpty()) {
                rb.drawSectionHeader("Handover audit");
                ArrayList problems = new ArrayList<>();
                for (Object o : handovers) {
                    // Every handover whose index is not 0 counts as a problem. The index-0 ones
                    // are the "fine" count.
                    if (((BandInfo) o).index != 0) {
                        problems.add(o);
                    }
                }
                // For example, 40 checked handovers with 6 problems give 34 fine. The per-kind
                // counts below come only from the problem list.
                int checkedCount = handovers.size();
                int fine = handovers.size() - problems.size();
                int lateCount = 0;
                int earlyCount = 0;
                int wrongCount = 0;
                int pingPongCount = 0;
                for (Object o : problems) {
                    BandInfo handover = (BandInfo) o;
                    if (handover.index == 1) {
                        lateCount++;
                    }
                    if (handover.isTooEarly()) {
                        earlyCount++;
                    }
                    if (handover.index == 3) {
                        wrongCount++;
                    }
                    if (handover.index == 4) {
                        pingPongCount++;
                    }
                }
                PdfReportWriter.addParagraph$default(rb, checkedCount + " cell changes checked: " + fine + " fine, " + lateCount + " late, "
                        + earlyCount + " too early, " + wrongCount + " to the wrong cell, " + pingPongCount
                        + " ping-pong. Late = the target was clearly stronger for several seconds before the phone moved. Too early = the old cell was better afterwards. Wrong = a third cell was stronger afterwards.",
                        9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                if (!problems.isEmpty()) {
                    List handoverHeader = CollectionsKt.listOf(new String[]{"Time", "From", "To", "Kind", "Margin dB", "Delay s"});
                    ArrayList rows = new ArrayList<>();
                    // At most 15 problem handovers are listed, and a note below gives the full
                    // count when there are more.
                    for (Object o : CollectionsKt.take(problems, 15)) {
                        BandInfo handover = (BandInfo) o;
                        String time = tFmt.format(new Date(handover.getTechnology().timeMs));
                        // From and To read like "PCI 123 f1300": the PCI followed by the EARFCN.
                        String from = "PCI " + handover.getTechnology().fromPci + " f" + handover.getTechnology().fromEarfcn;
                        String to = "PCI " + handover.getTechnology().toPci + " f" + handover.getTechnology().toEarfcn;
                        // The Kind cell joins the band name, " (inter-freq)" when flag is set, and
                        // " -> " plus the text when text is not null.
                        String kind = ViewUtilsKt.joinThree(handover.getBandName(), handover.flag ? " (inter-freq)" : "",
                                handover.text == null ? "" : " -> ".concat(handover.text));
                        // A null margin prints "-"; the delay (value) goes through formatMetric, so NaN
                        // also prints "-".
                        String margin = handover.number != null ? handover.number.toString() : "-";
                        rows.add(CollectionsKt.listOf(new String[]{time, from, to, kind, margin, formatMetric(handover.value)}));
                    }
                    rb.drawTable(handoverHeader, rows, CollectionsKt.listOf(new Float[]{46.0F, 80.0F, 80.0F,
                            ViewUtilsKt.subtractFloat(rb, 306.0F), 52.0F, 48.0F}));
                    if (problems.size() > 15) {
                        PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatStringIntString(problems.size(), "Showing 15 of ", "."),
                                8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
                    }
                }
            }

            // This header and the closing note are always drawn, even when buildObservations
            // returns no lines.
            rb.drawSectionHeader("Observations (rule-based)");
            for (Object observation : d.buildObservations()) {
                PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatTwo("\u2022 ", (String) observation), 0.0F, false, 0, 8.0F, 0.0F, 46);
            }
            PdfReportWriter.addParagraph$default(rb, "These observations are computed automatically from phone measurements (serving cell only, GPS accuracy limits location precision). They are hypotheses to verify with network data.",
                    8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);

            // Neighbour measurements are collected from every reading and passed to the
            // interference analysis. The interferer list is its payload, and note is an optional
            // extra remark.
            Annotation interference = CellAnalysis2.analyzeInterference(CellAnalysis2.collectNeighbours(d.getReadings()));
            if (!((List) interference.payload).isEmpty()) {
                rb.drawSectionHeader("Co-channel interferers");
                PdfReportWriter.addParagraph$default(rb, "Neighbouring cells measured on the SAME carrier as the serving cell. \"Close\" means within 6 dB of the server, i.e. competing rather than merely audible. A mod-3 match means both cells put their reference signals on the same subcarriers.",
                        9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                List interfererHeader = CollectionsKt.listOf(new String[]{"PCI", "Carrier", "Close", "Seen", "Median", "Best", "SINR",
                        "Collision", "Verdict"});
                ArrayList rows = new ArrayList<>();
                for (Object o : CollectionsKt.take((List) interference.payload, 8)) {
                    CellInterferer cell = (CellInterferer) o;
                    // Non-negative deltas get an explicit "+" (0 prints "+0", -4 prints "-4"), so
                    // a value that reached the server's level stands out from a weaker one.
                    int median = cell.medianDelta;
                    int best = cell.bestDelta;
                    int sinr = cell.sinrWhileClose;
                    // sinrWhileClose equal to Integer.MAX_VALUE prints "-". Close is a percentage,
                    // and Seen is a raw count.
                    rows.add(CollectionsKt.listOf(new String[]{String.valueOf(cell.pci), String.valueOf(cell.earfcn),
                            ViewUtilsKt.appendIntAndString(new StringBuilder(), cell.closePercent, "%"),
                            String.valueOf(cell.seenCount), (median >= 0 ? "+" : "") + median, (best >= 0 ? "+" : "") + best,
                            sinr == Integer.MAX_VALUE ? "-" : String.valueOf(sinr), cell.collisionLabel(), cell.verdict()}));
                }
                rb.drawTable(interfererHeader, rows, CollectionsKt.listOf(new Float[]{36.0F, 52.0F, 42.0F, 36.0F, 44.0F, 36.0F, 36.0F, 46.0F,
                        ViewUtilsKt.subtractFloat(rb, 328.0F)}));
                // The analysis note is printed as a single bullet only when it is not empty.
                if (interference.note.length() > 0) {
                    PdfReportWriter.addParagraph$default(rb, "\u2022 " + interference.note, 0.0F, false, 0, 8.0F, 2.0F, 14);
                }
                PdfReportWriter.addParagraph$default(rb, "Median/Best are the interferer minus the serving cell in dB; 0 or above means it was as strong as the server. SINR is the serving SINR measured while that cell was close.",
                        8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
            }

            ReportResult hotSpots = mod3;
            // This reuses mod3, so a failed mod-3 analysis leaves out only this section.
            if (hotSpots != null && !hotSpots.places.isEmpty()) {
                rb.drawSectionHeader("Mod 3 and A3 hot spots");
                // The intro counts the mod-3 places, the A3 problems from a3ProblemCount() and the
                // handovers between equal-mod-3 cells.
                int a3Problems = hotSpots.a3ProblemCount();
                PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.appendIntAndString(new StringBuilder("Where on the route the PCI mod-3 collisions and the handover (A3) problems happened. Letters are the same as on the route map: 3 = mod-3 interference, L = late A3, E = too early, P = ping-pong, W = wrong cell, M = handover between cells with equal PCI mod 3. ")
                        .append(hotSpots.mod3Places).append(" mod-3 places, ").append(a3Problems).append(" A3 problems, "),
                        hotSpots.mod3Handovers, " handovers between equal-mod-3 cells."), 9.0F, false, rb.getMutedColor(), 0.0F,
                        4.0F, 20);
                DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                ArrayList areas = new ArrayList<>();
                // Location.distanceBetween writes its result in metres into index 0 of this
                // one-element array. The array is reused by the grouping loop and by the radius
                // loop below.
                float[] distance = new float[1];
                // places of the same kind within 250 m of an area's first place join that area
                for (Object o : CollectionsKt.sortedWith(hotSpots.places, new ChainedComparator(8, new SortComparator(1)))) {
                    TimedNote place = (TimedNote) o;
                    List match = null;
                    // Each place is compared only with the first place of each area, so every
                    // member lies within 250 m of that first place, but two members can be up to
                    // 500 m apart.
                    for (Object a : areas) {
                        List area = (List) a;
                        if (((TimedNote) area.get(0)).count == place.count) {
                            TimedNote first = (TimedNote) area.get(0);
                            Location.distanceBetween(first.lat, ((TimedNote) area.get(0)).lon, place.lat, place.lon, distance);
                            if (distance[0] <= 250.0F) {
                                match = area;
                                break;
                            }
                        }
                    }
                    // A place that matches no area of its kind starts a new single-place area.
                    // This is why the number of areas depends on the sort order above.
                    if (match != null) {
                        match.add(place);
                    } else {
                        areas.add(CollectionsKt.mutableListOf(new TimedNote[]{place}));
                    }
                }
                // Only the first 15 areas get rows. The closing note says how many were shown.
                List shownAreas = CollectionsKt.take(areas, 15);
                List areaHeader = CollectionsKt.listOf(new String[]{"", "Time", "Area centre", "Places / span", "What to try"});
                ArrayList rows = new ArrayList<>();
                for (Object a : shownAreas) {
                    List area = (List) a;
                    ArrayList times = new ArrayList<>();
                    for (Object p : area) {
                        // Time values of zero or less are left out, so an area whose places all
                        // lack a time shows "-".
                        long timeMs = ((TimedNote) p).timeMillis;
                        if (timeMs > 0L) {
                            times.add(Long.valueOf(timeMs));
                        }
                    }
                    ArrayList lats = new ArrayList<>();
                    for (Object p : area) {
                        lats.add(Double.valueOf(((TimedNote) p).lat));
                    }
                    // The area centre is the plain mean of its places' latitudes and longitudes.
                    double centreLat = CollectionsKt.averageOfDouble(lats);
                    ArrayList lons = new ArrayList<>();
                    for (Object p : area) {
                        lons.add(Double.valueOf(((TimedNote) p).lon));
                    }
                    double centreLon = CollectionsKt.averageOfDouble(lons);
                    // The radius is the largest distance from the centre to any place. The span
                    // printed is twice that, so 80 m prints "~160 m", and a single place prints
                    // "~0 m".
                    float radius = 0.0F;
                    for (Object p : area) {
                        TimedNote spot = (TimedNote) p;
                        Location.distanceBetween(centreLat, centreLon, spot.lat, spot.lon, distance);
                        radius = Math.max(radius, distance[0]);
                    }
                    String time;
                    // No times prints "-". Equal earliest and latest times print one time.
                    // Otherwise the cell shows "earliest-latest".
                    if (times.isEmpty()) {
                        time = "-";
                    } else if (((Number) CollectionsKt.minOrThrow((Iterable<Long>) times)).longValue() == ((Number) CollectionsKt.maxOrThrow((Iterable<Long>) times)).longValue()) {
                        time = timeFormat.format(new Date(((Number) CollectionsKt.minOrThrow((Iterable<Long>) times)).longValue()));
                    } else {
                        String from = timeFormat.format(new Date(((Number) CollectionsKt.minOrThrow((Iterable<Long>) times)).longValue()));
                        time = ViewUtilsKt.joinThree(from, "-", timeFormat.format(new Date(((Number) CollectionsKt.maxOrThrow((Iterable<Long>) times)).longValue())));
                    }
                    TimedNote first = (TimedNote) area.get(0);
                    // The letter is looked up in Mod3Report.letters using the first place's count.
                    // The advice joins up to 40 characters of the title and up to 90 characters of
                    // the detail after its first ". ", or of the whole detail when it has none.
                    rows.add(CollectionsKt.listOf(new String[]{Mod3Report.letters[first.count], time,
                            String.format(Locale.US, "%.5f, %.5f", centreLat, centreLon),
                            area.size() + " place(s), ~" + (int) (radius * 2) + " m",
                            ViewUtilsKt.joinThree(StringsKt.take(((TimedNote) area.get(0)).title, 40), ". ",
                                    StringsKt.take(StringsKt.substringAfter(((TimedNote) area.get(0)).detail, ". ", ((TimedNote) area.get(0)).detail), 90))}));
                }
                rb.drawTable(areaHeader, rows, CollectionsKt.listOf(new Float[]{14.0F, 70.0F, 84.0F, 78.0F, ViewUtilsKt.subtractFloat(rb, 246.0F)}));
                // When there are more than 15 areas, the note adds "Showing the first 15."
                PdfReportWriter.addParagraph$default(rb, hotSpots.places.size() + " places merged into " + areas.size() + " areas (same kind, within 250 m). "
                        + (areas.size() > shownAreas.size() ? ViewUtilsKt.concatStringIntString(shownAreas.size(), "Showing the first ", ". ") : "")
                        + "The app lists every place on the map (Map layers > Mod 3 + A3 map).", 8.0F, false, rb.getMutedColor(),
                        0.0F, 0.0F, 52);
            }

            // The section needs a non-null sector result with at least one sector.
            if (sector != null && !sector.sectors.isEmpty()) {
                rb.drawSectionHeader("Sector analysis");
                String source = sector.measured ? "Measured (real C/I from neighbour cells)."
                        : "Estimate (no neighbour-cell data in this recording).";
                PdfReportWriter.addParagraph$default(rb, "Matched " + sector.matched + " of " + sector.located
                        + " located readings to your tower sectors. " + source, 9.0F, false, rb.getMutedColor(), 0.0F, 4.0F, 20);
                // Measured data gets the wider nine-column table with C/I, overlap and pollution.
                // Estimates get six columns.
                if (sector.measured) {
                    List sectorHeader = CollectionsKt.listOf(new String[]{"Sector", "PCI", "Az", "Reach km", "RSRP", "C/I", "Overlap",
                            "Pollut.", "Overshoot"});
                    ArrayList rows = new ArrayList<>();
                    for (Object o : sector.sectors) {
                        SectorPoint row = (SectorPoint) o;
                        String pci = row.pci != null ? row.pci.toString() : "-";
                        // A median C/I of 999 or more prints "-". An overshoot warning appends "
                        // !" to the overshoot percentage.
                        int ci = row.ciMedian;
                        rows.add(CollectionsKt.listOf(new String[]{row.name, pci, String.valueOf((int) row.azimuth), row.reachKm(),
                                String.valueOf(row.avgRsrp), ci >= 999 ? "-" : ViewUtilsKt.concatIntAndString(ci, " dB"),
                                ViewUtilsKt.appendIntAndString(new StringBuilder(), row.overlapPercent, "%"),
                                ViewUtilsKt.appendIntAndString(new StringBuilder(), row.pollutionPercent, "%"),
                                row.overshootPercent + "%" + (row.overshootWarning ? " !" : "")}));
                    }
                    // The Sector name column gets the width left over after the eight fixed
                    // columns (332 pt).
                    rb.drawTable(sectorHeader, rows, CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 332.0F), 30.0F, 26.0F,
                            48.0F, 40.0F, 42.0F, 50.0F, 44.0F, 52.0F}));
                } else {
                    List sectorHeader = CollectionsKt.listOf(new String[]{"Sector", "PCI", "Az", "Reach km", "Avg RSRP", "Overshoot(est)"});
                    ArrayList rows = new ArrayList<>();
                    for (Object o : sector.sectors) {
                        SectorPoint row = (SectorPoint) o;
                        String pci = row.pci != null ? row.pci.toString() : "-";
                        rows.add(CollectionsKt.listOf(new String[]{row.name, pci, String.valueOf((int) row.azimuth), row.reachKm(),
                                String.valueOf(row.avgRsrp), row.overshootPercent + "%" + (row.overshootWarning ? " !" : "")}));
                    }
                    rb.drawTable(sectorHeader, rows, CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 280.0F), 34.0F, 28.0F,
                            56.0F, 64.0F, 98.0F}));
                }
                // The sector analysis note is printed as a bullet only when it is not empty.
                if (sector.note.length() > 0) {
                    PdfReportWriter.addParagraph$default(rb, "\u2022 " + sector.note, 0.0F, false, 0, 8.0F, 2.0F, 14);
                }
                // The footnote explains the columns of whichever table was drawn, measured or
                // estimated.
                PdfReportWriter.addParagraph$default(rb, sector.measured
                        ? "Reach = 90th-percentile serving distance. C/I = serving RSRP minus the sum of co-channel interferers. Overlap = co-channel cell within 6 dB; pollution = 3+ such cells; overshoot = sector strong past a closer cell."
                        : "Reach = 90th-percentile serving distance. Overshoot is a geometric estimate (serving cell only). Record with v66+ for measured C/I.",
                        8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
            }

            // Markdown is rendered when present. The plain AI text is used only when there is no
            // markdown, and at most one AI section appears.
            if (aiMarkdown != null) {
                rb.drawSectionHeader("AI analysis (Gemini)");
                PdfReportWriter.addParagraph$default(rb, "Generated by an AI model from a summary of this recording. Suggestions only: verify them before acting.",
                        8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
                rb.addMarkdown(aiMarkdown);
            } else if (aiText != null) {
                rb.drawSectionHeader("AI analysis");
                PdfReportWriter.addParagraph$default(rb, aiText, 9.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
            }

            // The Method and limits bullets are always printed, and the first one names the device
            // model again.
            rb.drawSectionHeader("Method and limits");
            PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.concatThree("\u2022 Measured with an Android phone (", Build.MODEL,
                    "): serving cell, a few neighbour cells and the phone's own speed/ping tests. This is not a scanner and not network-side data."),
                    9.0F, false, 0, 8.0F, 2.0F, 12);
            PdfReportWriter.addParagraph$default(rb, "\u2022 GPS accuracy limits where a problem is placed (a few metres on open road, worse between buildings). Findings are hypotheses to confirm with network data or a second drive.",
                    9.0F, false, 0, 8.0F, 2.0F, 12);
            PdfReportWriter.addParagraph$default(rb, "\u2022 Handover quality needs neighbour lists in the recording; idle-mode reselections cannot be told apart from handovers.",
                    9.0F, false, 0, 8.0F, 2.0F, 12);
            PdfReportWriter.addParagraph$default(rb, "\u2022 One drive is one sample of the network. Repeat the route at a different time before concluding.",
                    9.0F, false, 0, 8.0F, 2.0F, 12);

            if (summaryText != null) {
                rb.drawSectionHeader("Recording summary");
                // Each line of the summary text goes through SummaryLineFormatter, and the lines
                // are joined with newlines into one paragraph.
                PdfReportWriter.addParagraph$default(rb, CollectionsKt.joinToString(StringsKt.lines(summaryText), "\n", "", "", -1, "...", new SummaryLineFormatter(3, d)),
                        0.0F, false, 0, 0.0F, 0.0F, 62);
                PdfReportWriter.addParagraph$default(rb, "Places (mod-3 locations on the route) and events (live counter, with time smoothing) are different counts, so they can differ.",
                        8.0F, false, rb.getMutedColor(), 0.0F, 0.0F, 52);
            }
            // The page is finished first, then the document is written into memory, closed, and
            // returned as bytes.
            rb.finishPage();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            rb.document.writeTo(stream);
            rb.document.close();
            return stream.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * NaN prints "-". Any other value has one decimal and a forced sign: 4 prints "+4.0" and -2.36
     * prints "-2.4".
     */
    public static final String formatDelta(double value) {
        return Double.isNaN(value) ? "-" : String.format(Locale.US, "%+.1f", value);
    }

    /**
     * When operators is true, bef and aft are labelled A and B and keep their order. Otherwise
     * they are put in time order and labelled Before and After. sites is used only for the worst
     * spots of the second recording.
     */
    public static byte[] buildComparisonReport(DriveTestReport bef, DriveTestReport aft, KpiThresholds th, boolean operators,
            ProjectInfo info, List sites) {
        try {
            // An exception from compareDrives is swallowed, and the report goes on.
            try {
                CellAnalysis2.compareDrives(bef, aft, th, operators);
            } catch (Exception ex) {
                // the comparison is best-effort
            }
            // The matched 30 m squares are read from the static ComparisonResult.cells field,
            // after the compareDrives call.
            List matched = ComparisonResult.cells;
            Pair ordered;
            if (operators) {
                ordered = new Pair(bef, aft);
            } else {
                // before/after is decided by which recording started first
                CellSnapshot2 firstOfBefore = (CellSnapshot2) CollectionsKt.firstOrNull(bef.readings);
                // A recording with no readings gets start 0. A tie or an empty first recording
                // keeps the given order, and otherwise the earlier first reading decides: bef
                // starting at 1000 and aft at 500 are swapped.
                long beforeStart = firstOfBefore != null ? firstOfBefore.timestamp : 0L;
                CellSnapshot2 firstOfAfter = (CellSnapshot2) CollectionsKt.firstOrNull(aft.readings);
                if (beforeStart <= (firstOfAfter != null ? firstOfAfter.timestamp : 0L)) {
                    ordered = new Pair(bef, aft);
                } else {
                    ordered = new Pair(aft, bef);
                }
            }
            DriveTestReport first = (DriveTestReport) ordered.getFirst();
            DriveTestReport second = (DriveTestReport) ordered.getSecond();
            String firstLabel = operators ? "A" : "Before";
            String secondLabel = operators ? "B" : "After";
            // Both recordings are summarized against the same thresholds, so their KPI rows can be
            // compared.
            KpiSummary firstKpi = CellAnalysis2.summarize(first, th);
            KpiSummary secondKpi = CellAnalysis2.summarize(second, th);

            PdfReportWriter rb = new PdfReportWriter(operators ? "Operator A vs B" : "Before / after");
            rb.startPage();
            PdfReportWriter.addParagraph$default(rb, "BrabeVik - ".concat(operators ? "Operator A vs B comparison" : "Before / after comparison"),
                    20.0F, true, rb.colorAccent, 0.0F, 2.0F, 16);
            PdfReportWriter.addParagraph$default(rb, firstLabel + ": " + first.sessionId + "  (" + dtFmt.format(new Date(first.startMs)) + ")",
                    9.0F, false, rb.colorMuted, 0.0F, 1.0F, 20);
            PdfReportWriter.addParagraph$default(rb, secondLabel + ": " + second.sessionId + "  (" + dtFmt.format(new Date(second.startMs)) + ")",
                    9.0F, false, rb.colorMuted, 0.0F, 4.0F, 20);
            // These are the same project fields as in the single-drive report, but no spacer
            // paragraph is added when all are blank.
            List projectFields = CollectionsKt.listOf(new Pair[]{new Pair("Client", (String) info.client),
                    new Pair("Project / area", (String) info.project), new Pair("Engineer", (String) info.engineer)});
            ArrayList filled = new ArrayList<>();
            for (Object field : projectFields) {
                if (!StringsKt.isBlank((CharSequence) ((Pair) field).getSecond())) {
                    filled.add(field);
                }
            }
            if (!filled.isEmpty()) {
                PdfReportWriter.addParagraph$default(rb, CollectionsKt.joinToString(filled, "   |   ", "", "", -1, "...", ReportFormatters.PROJECT_FIELD_COMPARE),
                        10.0F, true, rb.colorText, 0.0F, 4.0F, 16);
            }

            rb.drawSectionHeader("Overview");
            // With no matched squares, a notice takes the place of the counts.
            if (matched.isEmpty()) {
                PdfReportWriter.addParagraph$default(rb, "The two recordings share no overlapping 30 m cell, so the per-cell comparison and difference map are empty. Check that both are on the same route.",
                        0.0F, false, rb.colorMuted, 0.0F, 0.0F, 54);
            } else {
                // A square tagged "+" counts as improved (B stronger) and one tagged "-" as worse
                // (A stronger). Any other tag is "about the same".
                int better = 0;
                int worse = 0;
                for (Object o : matched) {
                    Metric2 square = (Metric2) o;
                    if (Objects.equals(square.tag, "+")) {
                        better++;
                    }
                    if (Objects.equals(square.tag, "-")) {
                        worse++;
                    }
                }
                // For example, 40 matched squares with 12 improved and 5 worse give 23 about the
                // same.
                int same = matched.size() - better - worse;
                PdfReportWriter.addParagraph$default(rb, "Matched 30 m cells on the shared route: " + matched.size() + ".   "
                        + (operators ? "B stronger" : "Improved") + ": " + better + ",   " + (operators ? "A stronger" : "Worse")
                        + ": " + worse + ",   about the same: " + same + ".", 10.0F, false, 0, 0.0F, 4.0F, 28);
            }

            rb.drawSectionHeader("KPI comparison");
            ArrayList rows = new ArrayList<>();
            // Each row has the first value, the second value and formatChange(first, second). RSRP
            // share and mean are higher-is-better.
            rows.add(CollectionsKt.listOf(new String[]{ViewUtilsKt.concatStringIntString(th.rsrpDbm, "RSRP \u2265 ", " dBm (%)"),
                    formatOneDecimal(firstKpi.rsrpPct), formatOneDecimal(secondKpi.rsrpPct),
                    formatChange(firstKpi.rsrpPct, secondKpi.rsrpPct, "%", true)}));
            rows.add(CollectionsKt.listOf(new String[]{"RSRP mean (dBm)", formatOneDecimal(firstKpi.rsrpMean), formatOneDecimal(secondKpi.rsrpMean),
                    formatChange(firstKpi.rsrpMean, secondKpi.rsrpMean, "dB", true)}));
            // The SINR rows appear only when both recordings have SINR samples, so one-sided "-"
            // values never show.
            if (firstKpi.sinrSamples > 0 && secondKpi.sinrSamples > 0) {
                rows.add(CollectionsKt.listOf(new String[]{ViewUtilsKt.concatStringIntString(th.sinrDb, "SINR \u2265 ", " dB (%)"),
                        formatOneDecimal(firstKpi.sinrPct), formatOneDecimal(secondKpi.sinrPct),
                        formatChange(firstKpi.sinrPct, secondKpi.sinrPct, "%", true)}));
                rows.add(CollectionsKt.listOf(new String[]{"SINR mean (dB)", formatOneDecimal(firstKpi.sinrMean), formatOneDecimal(secondKpi.sinrMean),
                        formatChange(firstKpi.sinrMean, secondKpi.sinrMean, "dB", true)}));
            }
            // Handovers per minute, ping-pongs and outages pass false, so a decrease gets the up
            // arrow. Integer counts widen to double for formatChange.
            rows.add(CollectionsKt.listOf(new String[]{"Handovers / min", formatOneDecimal(firstKpi.handoversPerMin),
                    formatOneDecimal(secondKpi.handoversPerMin), formatChange(firstKpi.handoversPerMin, secondKpi.handoversPerMin, "", false)}));
            rows.add(CollectionsKt.listOf(new String[]{"Ping-pongs", String.valueOf(firstKpi.pingPongs), String.valueOf(secondKpi.pingPongs),
                    formatChange(firstKpi.pingPongs, secondKpi.pingPongs, "", false)}));
            rows.add(CollectionsKt.listOf(new String[]{"Outages", String.valueOf(firstKpi.outages), String.valueOf(secondKpi.outages),
                    formatChange(firstKpi.outages, secondKpi.outages, "", false)}));
            // The download row needs a measured (non-NaN) speed in both recordings.
            if (!Double.isNaN(firstKpi.dlMbps) && !Double.isNaN(secondKpi.dlMbps)) {
                rows.add(CollectionsKt.listOf(new String[]{"DL speed (Mbps)", formatOneDecimal(firstKpi.dlMbps), formatOneDecimal(secondKpi.dlMbps),
                        formatChange(firstKpi.dlMbps, secondKpi.dlMbps, "", true)}));
            }
            String[] kpiHeader = {"KPI", firstLabel, secondLabel, "Change"};
            // The KPI name column gets the width left over after the 75 + 75 + 80 pt columns.
            rb.drawTable(CollectionsKt.listOf(kpiHeader), rows, CollectionsKt.listOf(new Float[]{ViewUtilsKt.subtractFloat(rb, 230.0F), 75.0F, 75.0F, 80.0F}));
            String direction = operators ? "B vs A" : "after vs before";
            // The legend reads like "▲ = better, ▼ = worse (after vs before).   Samples: Before
            // 812, After 790."
            PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.appendIntAndString(ViewUtilsKt.newBuilderStrings("\u25b2 = better, \u25bc = worse (",
                    direction, ").   Samples: ", firstLabel, " ").append(firstKpi.samples).append(", ").append(secondLabel).append(" "),
                    secondKpi.samples, "."), 8.0F, false, rb.colorMuted, 0.0F, 4.0F, 20);

            rb.drawSectionHeader("Difference map");
            // Only readings with both a latitude and a longitude are kept for the map tracks.
            ArrayList firstTrack = new ArrayList<>();
            for (Object o : first.readings) {
                CellSnapshot2 point = (CellSnapshot2) o;
                if (point.lat != null && point.lon != null) {
                    firstTrack.add(o);
                }
            }
            ArrayList secondTrack = new ArrayList<>();
            for (Object o : second.readings) {
                CellSnapshot2 point = (CellSnapshot2) o;
                if (point.lat != null && point.lon != null) {
                    secondTrack.add(o);
                }
            }
            // The map is skipped only when both tracks have fewer than 2 points and no square
            // matched. In every other case at least one coordinate exists, so minOrThrow below
            // cannot fail on an empty list.
            if (firstTrack.size() < 2 && secondTrack.size() < 2 && matched.isEmpty()) {
                PdfReportWriter.addParagraph$default(rb, "Difference map: the recordings have no usable GPS track.", 0.0F, false,
                        rb.colorMuted, 0.0F, 0.0F, 54);
            } else {
                // Space is requested before cursorY is read, because every map coordinate below is
                // derived from cursorY.
                rb.ensureSpace(340.0F);
                float width = rb.getContentWidth();
                ArrayList firstLats = new ArrayList<>();
                for (Object o : firstTrack) {
                    firstLats.add(((CellSnapshot2) o).lat);
                }
                ArrayList secondLats = new ArrayList<>();
                for (Object o : secondTrack) {
                    secondLats.add(((CellSnapshot2) o).lat);
                }
                // The bounding box covers both tracks and the square centres. A square's latitude
                // comes from its min field and its longitude from its max field.
                List trackLats = CollectionsKt.plus(firstLats, secondLats);
                ArrayList squareLats = new ArrayList<>();
                for (Object o : matched) {
                    squareLats.add(Double.valueOf(((Metric2) o).min));
                }
                List lats = CollectionsKt.plus(trackLats, squareLats);
                ArrayList firstLons = new ArrayList<>();
                for (Object o : firstTrack) {
                    firstLons.add(((CellSnapshot2) o).lon);
                }
                ArrayList secondLons = new ArrayList<>();
                for (Object o : secondTrack) {
                    secondLons.add(((CellSnapshot2) o).lon);
                }
                List trackLons = CollectionsKt.plus(firstLons, secondLons);
                ArrayList squareLons = new ArrayList<>();
                for (Object o : matched) {
                    squareLons.add(Double.valueOf(((Metric2) o).max));
                }
                List lons = CollectionsKt.plus(trackLons, squareLons);
                double minLat = CollectionsKt.minOrThrow((Iterable<Double>) lats);
                double maxLat = CollectionsKt.maxOrThrow((Iterable<Double>) lats);
                double minLon = CollectionsKt.minOrThrow((Iterable<Double>) lons);
                double maxLon = CollectionsKt.maxOrThrow((Iterable<Double>) lons);
                // Multiplying longitude spans by the cosine of the mid latitude gives degrees of
                // longitude the same ground scale as degrees of latitude near the map's centre.
                double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
                // The tiny floor keeps a span from being zero, for example when every point is the
                // same spot.
                double spanX = Math.max((maxLon - minLon) * cos, 1e-07);
                double spanY = Math.max(maxLat - minLat, 1e-07);
                // the map shows at least about 100 m on each axis
                double fitX = Math.max(spanX, 0.0008983111749910168);
                double fitY = Math.max(spanY, 0.0008983111749910168);
                double mapHeight = 300.0F;
                // scale is pixels per degree of latitude, with a 30 pt inner margin. For width
                // 515, fitX 0.01 and fitY 0.005 it is min(485 / 0.01, 270 / 0.005) = 48500.
                double scale = Math.min((width - 30.0) / fitX, (mapHeight - 30.0) / fitY);
                float left = rb.margin;
                // The real span is centred in the frame. In the example above the drawn width is
                // 485, so offsetX = 15 + left. The drawn height is 242.5, so offsetY = 28.75 +
                // top.
                double offsetX = (width - spanX * scale) / 2 + left;
                float top = rb.cursorY;
                Canvas canvas = rb.cv();
                float backgroundTop = rb.cursorY;
                float backgroundLeft = rb.margin;
                Paint background = new Paint();
                double offsetY = (mapHeight - spanY * scale) / 2 + top;
                background.setColor(Color.rgb(247, 249, 251));
                // The light background fills the full 300 pt high frame before the tiles, tracks
                // and squares are drawn on top.
                canvas.drawRect(backgroundLeft, backgroundTop, backgroundLeft + width, backgroundTop + 300.0F, background);
                Canvas borderCanvas = rb.cv();
                float borderTop = rb.cursorY;
                float borderLeft = rb.margin;
                Paint border = new Paint();
                border.setColor(Color.rgb(205, 210, 216));
                border.setStyle(Paint.Style.STROKE);
                border.setStrokeWidth(0.8F);
                borderCanvas.drawRect(borderLeft, borderTop, borderLeft + width, borderTop + 300.0F, border);
                // pxPerLon converts degrees of longitude to points, in the same way the x
                // coordinate of the tracks is computed.
                double pxPerLon = cos * scale;
                Canvas tileCanvas = rb.cv();
                float frameTop = rb.cursorY;
                float right = width + left;
                RectF frame = new RectF(left, frameTop, right, frameTop + 300.0F);
                float viewTop = rb.cursorY;
                // The frame edges are projected back to geographic bounds for the tiles: longitude
                // = (x - offsetX) / pxPerLon + minLon and latitude = maxLat - (y - offsetY) /
                // scale. The bottom edge gives the south bound. The returned flag picks the
                // caption.
                boolean tiles = CellAnalysis2.drawMapTiles(tileCanvas, frame, (left - offsetX) / pxPerLon + minLon,
                        (right - offsetX) / pxPerLon + minLon, maxLat - (viewTop + 300.0F - offsetY) / scale,
                        maxLat - (viewTop - offsetY) / scale, new LinearMapFunction(offsetX, minLon, cos, scale, 0),
                        new ScaleFunction(offsetY, maxLat, scale, 0));
                Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
                track.setColor(Color.argb(90, 90, 90, 90));
                track.setStyle(Paint.Style.STROKE);
                track.setStrokeWidth(1.4F);
                track.setStrokeCap(Paint.Cap.ROUND);
                float[] gap = new float[1];
                // The two tracks are drawn in separate passes, so no line joins the end of the
                // first track to the start of the second.
                for (Object t : CollectionsKt.listOf(new List[]{firstTrack, secondTrack})) {
                    List points = (List) t;
                    int size = points.size();
                    for (int i = 1; i < size; i++) {
                        CellSnapshot2 from = (CellSnapshot2) points.get(i - 1);
                        CellSnapshot2 to = (CellSnapshot2) points.get(i);
                        double fromLon = from.lon;
                        double toLon = to.lon;
                        Location.distanceBetween(from.lat, fromLon, to.lat, toLon, gap);
                        // jumps longer than 300 m are gaps in the recording, not driven road
                        if (!(gap[0] > 300.0F)) {
                            // The projection is x = (lon - minLon) · cos · scale + offsetX and y =
                            // (maxLat - lat) · scale + offsetY, so north is up.
                            rb.cv().drawLine((float) ((fromLon - minLon) * cos * scale + offsetX),
                                    (float) ((maxLat - from.lat) * scale + offsetY), (float) ((toLon - minLon) * cos * scale + offsetX),
                                    (float) ((maxLat - to.lat) * scale + offsetY), track);
                        }
                    }
                }
                Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
                fill.setStyle(Paint.Style.FILL);
                for (Object o : matched) {
                    Metric2 square = (Metric2) o;
                    // The square's count field is used as its fill colour.
                    fill.setColor(square.count);
                    Canvas squareCanvas = rb.cv();
                    // stdDev is used as the square's full longitude width and mean as its full
                    // latitude height, so half of each is taken on either side of the centre.
                    double halfLon = square.stdDev / 2;
                    double centreLon = square.max;
                    double halfLat = square.mean / 2;
                    double centreLat = square.min;
                    squareCanvas.drawRect((float) ((centreLon - halfLon - minLon) * cos * scale + offsetX),
                            (float) ((maxLat - (halfLat + centreLat)) * scale + offsetY),
                            (float) ((halfLon + centreLon - minLon) * cos * scale + offsetX),
                            (float) ((maxLat - (centreLat - halfLat)) * scale + offsetY), fill);
                }
                // The drawing calls do not move the cursor, so it is moved past the 300 pt map
                // plus 6 pt of space by hand.
                rb.cursorY += 306.0F;
                // The caption wording follows the mode, and the second sentence follows whether
                // drawMapTiles drew a background.
                PdfReportWriter.addParagraph$default(rb, (operators
                        ? "Each square (30 m) compares the two operators on the overlapping route: green = B stronger by 3 dB or more, red = A stronger by 3 dB or more, grey = about the same."
                        : "Each square (30 m) compares before vs after on the overlapping route: green = better by 3 dB or more, red = worse by 3 dB or more, grey = about the same.")
                        .concat(tiles ? " Street map: \u00a9 OpenStreetMap contributors."
                                : " No map background (no map tiles available)."), 8.0F, false, rb.colorMuted, 0.0F, 0.0F, 52);
            }

            Collection worstAreas;
            try {
                // Worst areas are computed only for the second recording, the After or B one. A
                // failure leaves this section out.
                worstAreas = CoverageProblemFinder.analyzeWorstAreas(second, sites);
            } catch (Exception ex) {
                worstAreas = CollectionsKt.emptyList();
            }
            if (!worstAreas.isEmpty()) {
                rb.drawSectionHeader("Worst spots in the " + secondLabel + " recording");
                // At most six areas are listed, each as one bullet with cause, position, serving
                // PCI, worst RSRP and advice.
                for (Object o : CollectionsKt.take(worstAreas, 6)) {
                    WorstArea area = (WorstArea) o;
                    String problem = CoverageProblemFinder.getCauseName(area.kind);
                    String place = String.format(Locale.US, "%.5f, %.5f", area.lat, area.lon);
                    int servingPci = area.servingPci;
                    int worstRsrp = area.worstRsrp;
                    String suggestion = CoverageProblemFinder.getAdvice(area.kind);
                    PdfReportWriter.addParagraph$default(rb, ViewUtilsKt.newBuilderStrings("\u2022 ", problem, " near ", place, ": serving PCI ")
                            .append(servingPci).append(", worst RSRP ").append(worstRsrp).append(" dBm \u2192 ").append(suggestion)
                            .toString(), 0.0F, false, 0, 6.0F, 2.0F, 14);
                }
            }
            rb.finishPage();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            rb.document.writeTo(stream);
            rb.document.close();
            return stream.toByteArray();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * NaN prints "-". Any other value gets one decimal without a forced sign, so 87.25 prints
     * "87.3".
     */
    public static final String formatOneDecimal(double value) {
        return Double.isNaN(value) ? "-" : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Returns the signed change with an optional unit and an arrow, or "-" if either side is NaN.
     * For example before 80.0 and after 82.3 with unit "%" give "+2.3 % ▲". When higherIsBetter is
     * false, 1.2 to 0.9 gives "-0.3 ▲".
     */
    public static final String formatChange(double before, double after, String unit, boolean higherIsBetter) {
        if (!Double.isNaN(before) && !Double.isNaN(after)) {
            double change = after - before;
            // A change under 0.05 either way is shown as "=", which matches what would print as
            // ±0.0 anyway. Otherwise the up arrow is shown when the sign of the change agrees with
            // higherIsBetter.
            String arrow = Math.abs(change) < 0.05 ? "=" : change > 0.0 == higherIsBetter ? "\u25b2" : "\u25bc";
            return String.format(Locale.US, "%+.1f", change) + (unit.length() > 0 ? " ".concat(unit) : "") + " " + arrow;
        }
        return "-";
    }

    /**
     * NaN, which marks a value that could not be measured, prints "-". Any other value gets one
     * decimal.
     */
    public static String formatMetric(double value) {
        return Double.isNaN(value) ? "-" : String.format(Locale.US, "%.1f", value);
    }

    /**
     * A null value, or Integer.MAX_VALUE, which this code uses as "not reported", prints "-".
     */
    public static String formatInt(Integer value) {
        return value != null && value.intValue() != Integer.MAX_VALUE ? value.toString() : "-";
    }

    /**
     * Adds the 5G NR section only when there are NR samples or some reading's network label
     * contains "5G". It prints a summary table of NR RSRP, RSRQ and SINR, then a table of up to
     * eight cells grouped by PCI and ARFCN. The reading count stands in for recording time.
     */
    public static void addNrSection(PdfReportWriter rb, DriveTestReport d) {
        List nr = d.nrSamples;
        List points = d.readings;
        boolean reported5g = false;
        // The check is case-sensitive and stops at the first reading whose network label contains
        // "5G".
        for (Object o : points) {
            if (StringsKt.contains(((CellSnapshot2) o).net, "5G", false)) {
                reported5g = true;
                break;
            }
        }
        if (nr.isEmpty() && !reported5g) {
            return;
        }
        // Room is requested before the header, so the header does not end up alone at the bottom
        // of a page.
        rb.ensureSpace(160.0F);
        rb.drawSectionHeader("5G NR");
        // Here the network label said 5G but no NR measurement exists, so only a hint is printed.
        if (nr.isEmpty()) {
            PdfReportWriter.addParagraph$default(rb, "The network reported 5G (NSA) during this drive, but the phone gave no NR measurements. Start the RRC capture (root) while recording to get NR PCI and RSRP.",
                    9.0F, false, rb.colorMuted, 0.0F, 4.0F, 20);
            return;
        }
        // RSRP values of Integer.MAX_VALUE are dropped, so the averages use only reported values.
        ArrayList rsrp = new ArrayList<>();
        for (Object o : nr) {
            int value = ((RadioSample) o).nrRsrp;
            if (value != Integer.MAX_VALUE) {
                rsrp.add(Integer.valueOf(value));
            }
        }
        ArrayList rsrq = new ArrayList<>();
        for (Object o : nr) {
            int value = ((RadioSample) o).nrRsrq;
            // RSRQ is kept only when it is reported and negative, so zero and positive values are
            // left out of the average.
            if (value != Integer.MAX_VALUE && value < 0) {
                rsrq.add(Integer.valueOf(value));
            }
        }
        // The clamp to 1 keeps the percentage below from dividing by zero when there are no
        // readings.
        int total = points.size();
        if (total < 1) {
            total = 1;
        }
        // Each sample counts as one second. 30 NR samples among 120 readings print "25%  (30 s of
        // 120 s)". Taking the larger of the two counts keeps the share at 100 % or below.
        int seconds = Math.max(total, nr.size());
        List timeRow = CollectionsKt.listOf(new String[]{"Time with a 5G NR cell",
                String.format(Locale.US, "%.0f", nr.size() * 100.0 / seconds) + "%  (" + nr.size() + " s of " + seconds + " s)"});
        String rsrpText;
        if (rsrp.isEmpty()) {
            rsrpText = "n/a";
        } else {
            // Average, minimum and maximum are taken over the reported RSRP values only.
            rsrpText = formatMetric(CollectionsKt.averageOfInt(rsrp)) + " / " + CollectionsKt.minOrThrow((Iterable<Integer>) rsrp) + " / " + CollectionsKt.maxOrThrow((Iterable<Integer>) rsrp);
        }
        List rows = CollectionsKt.mutableListOf(new List[]{timeRow, CollectionsKt.listOf(new String[]{"NR RSRP avg / min / max (dBm)", rsrpText})});
        if (!rsrq.isEmpty()) {
            rows.add(CollectionsKt.listOf(new String[]{"NR RSRQ avg (dB)", formatMetric(CollectionsKt.averageOfInt(rsrq))}));
        }
        ArrayList sinr = new ArrayList<>();
        for (Object o : nr) {
            int value = ((RadioSample) o).nrSinr;
            // Only SINR values from -30 up to and including 40 dB are used.
            if (value != Integer.MAX_VALUE && -30 <= value && value < 41) {
                sinr.add(Integer.valueOf(value));
            }
        }
        if (!sinr.isEmpty()) {
            rows.add(CollectionsKt.listOf(new String[]{"NR SINR avg / min / max (dB)",
                    formatMetric(CollectionsKt.averageOfInt(sinr)) + " / " + CollectionsKt.minOrThrow((Iterable<Integer>) sinr) + " / " + CollectionsKt.maxOrThrow((Iterable<Integer>) sinr)}));
            // The negative share is over the valid SINR values: 3 negatives out of 12 print "25%".
            int negative = 0;
            for (Object o : sinr) {
                if (((Number) o).intValue() < 0) {
                    negative++;
                }
            }
            rows.add(CollectionsKt.listOf(new String[]{"NR SINR < 0 dB",
                    String.format(Locale.US, "%.0f", negative * 100.0 / sinr.size()).concat("%")}));
        }
        if (!rsrp.isEmpty()) {
            // Values from -110 to -101 dBm count in neither group, so the two shares need not add
            // up to 100. With 10 values, 6 at -100 or above and 1 below -110 print "60% / 10%".
            int good = 0;
            for (Object o : rsrp) {
                if (((Number) o).intValue() >= -100) {
                    good++;
                }
            }
            int bad = 0;
            for (Object o : rsrp) {
                if (((Number) o).intValue() < -110) {
                    bad++;
                }
            }
            rows.add(CollectionsKt.listOf(new String[]{"NR RSRP >= -100 / < -110 dBm",
                    String.format(Locale.US, "%.0f", good * 100.0 / rsrp.size()) + "% / "
                            + String.format(Locale.US, "%.0f", bad * 100.0 / rsrp.size()) + "%"}));
        }
        // The fixed column is 230 pt, and the subtractFloat argument must stay equal to it.
        rb.drawTable(CollectionsKt.listOf(new String[]{"Metric", "Value"}), rows, CollectionsKt.listOf(new Float[]{230.0F, ViewUtilsKt.subtractFloat(rb, 230.0F)}));

        // samples grouped by (NR PCI, NR-ARFCN)
        LinkedHashMap byCell = new LinkedHashMap<>();
        // The LinkedHashMap keeps first-seen order. Kotlin's sortedWith is stable, so groups that
        // compare equal stay in that order.
        for (Object o : nr) {
            RadioSample sample = (RadioSample) o;
            Pair key = new Pair(sample.nrPci, sample.nrArfcn);
            Object group = byCell.get(key);
            if (group == null) {
                group = new ArrayList<>();
                byCell.put(key, group);
            }
            ((List) group).add(sample);
        }
        // Only the first 8 groups after sorting with SortComparator(2) are used.
        List topCells = CollectionsKt.take(CollectionsKt.sortedWith(byCell.entrySet(), new SortComparator(2)), 8);
        // If none of the shown groups has a reported PCI, a hint replaces the per-cell table and
        // the method returns.
        boolean anyPci = false;
        for (Object o : topCells) {
            if (((Number) ((Pair) ((Map.Entry) o).getKey()).getFirst()).intValue() != Integer.MAX_VALUE) {
                anyPci = true;
                break;
            }
        }
        if (!anyPci) {
            PdfReportWriter.addParagraph$default(rb, "NR PCI not reported by the phone for these rows (start the RRC capture to get it).", 9.0F,
                    false, rb.colorMuted, 0.0F, 4.0F, 20);
            return;
        }
        List cellHeader = CollectionsKt.listOf(new String[]{"NR PCI", "NR-ARFCN", "Band", "Seconds", "RSRP avg"});
        ArrayList cellRows = new ArrayList<>();
        for (Object o : topCells) {
            Map.Entry entry = (Map.Entry) o;
            Pair key = (Pair) entry.getKey();
            List group = (List) entry.getValue();
            ArrayList groupRsrp = new ArrayList<>();
            for (Object p : group) {
                int value = ((RadioSample) p).nrRsrp;
                if (value != Integer.MAX_VALUE) {
                    groupRsrp.add(Integer.valueOf(value));
                }
            }
            int pci = ((Number) key.getFirst()).intValue();
            // An unreported PCI prints "?", and an ARFCN that is Integer.MAX_VALUE, zero or
            // negative also prints "?".
            String pciText = pci == Integer.MAX_VALUE ? "?" : String.valueOf(((Number) key.getFirst()).intValue());
            Number arfcn = (Number) key.getSecond();
            String arfcnText = arfcn.intValue() != Integer.MAX_VALUE && arfcn.intValue() > 0 ? String.valueOf(arfcn.intValue()) : "?";
            RadioSample withBand = null;
            // The band comes from the first sample in the group with a positive band number, for
            // example "n78". It prints "?" when there is none.
            for (Object p : group) {
                if (((RadioSample) p).nrBand > 0) {
                    withBand = (RadioSample) p;
                    break;
                }
            }
            String band = withBand == null ? "?" : "n" + withBand.nrBand;
            // The group average uses only its reported RSRP values, and "?" is printed when it has
            // none.
            String average = groupRsrp.isEmpty() ? "?" : formatMetric(CollectionsKt.averageOfInt(groupRsrp));
            cellRows.add(CollectionsKt.listOf(new String[]{pciText, arfcnText, band, String.valueOf(group.size()), average}));
        }
        rb.drawTable(cellHeader, cellRows, CollectionsKt.listOf(new Float[]{70.0F, 90.0F, 60.0F, 70.0F, ViewUtilsKt.subtractFloat(rb, 290.0F)}));
    }

    /** Rethrows checked exceptions, such as an IOException while writing the PDF, without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so callers need no throws clause.
        // Erasure makes the cast do nothing, so the original exception reaches the caller
        // unchanged. The RuntimeException return type lets callers write "throw sneakyThrow(…)" to
        // end the method.
        throw (T) thrown;
    }
}
