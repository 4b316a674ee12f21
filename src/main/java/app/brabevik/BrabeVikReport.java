/*
 * Builds plain-text drive-test reports from one recorded CSV and, for four of them, fills the
 * static OverlayData map layer with coloured rectangles. A caller creates one instance with a
 * report kind, the file name and the CSV text, then calls invoke, which picks the report by kind:
 * worst cells, Timing Advance, summary, handover audit, uplink power, or, for any other kind, best
 * band. All but the Timing Advance report start from CellAnalysis2.parseLog and return a fixed
 * message when it yields null; the Timing Advance report splits the raw CSV lines itself. The
 * map-drawing reports overwrite OverlayData's rects, sites, legend, loaded and summary fields, so
 * the report that ran last owns the map. Some paths call OverlayData.reset and others leave the
 * layer as it was.
 */
package app.brabevik;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.GroupingKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * A zero-argument Kotlin function object, so invoke takes no parameters and all input travels in
 * the three fields set by the constructor. Nothing is cached between calls: every invoke parses
 * csvText again from the start.
 */
public final class BrabeVikReport extends Lambda implements Function0 {
    /**
     * Report selector read only by invoke. 0 is worst cells, 1 Timing Advance, 2 summary, 3
     * handover audit and 4 uplink power. Every other value, negative ones included, runs the
     * best-band report in the default branch.
     */
    public final int kind;
    /**
     * Passed to parseLog with csvText by every parsed report. The Timing Advance report also
     * prints it in its heading.
     */
    public final String fileName;
    /**
     * Full text of the recording. The Timing Advance branch reads its header and rows directly;
     * every other branch hands it to CellAnalysis2.parseLog.
     */
    public final String csvText;

    public BrabeVikReport(int kind, String fileName, String csvText) {
        // The 0 passed to Lambda is the arity, matching Function0's argument-free invoke.
        super(0);
        this.kind = kind;
        this.fileName = fileName;
        this.csvText = csvText;
    }

    /**
     * Ranks serving cells by their share of poor samples after printing RSRP and SINR percentile
     * lines and a per-band table. It then marks poor samples from the five worst cells on the map.
     * It returns one of three texts: the not-a-recording message, the too-few-samples message, or
     * the full report.
     */
    private final Object worstCellsReport() {
        DriveTestReport rec = CellAnalysis2.parseLog(this.fileName, this.csvText);
        String reportText;
        if (rec == null) {
            reportText = "This file is not a BrabeVik recording.";
        } else {
            Iterable<CellSnapshot2> readings = rec.readings;
            // m holds only samples with a valid RSRP. Percentiles, band shares, cell grouping and
            // the poor counts all derive from this list, so a sample with valid SINR but invalid
            // RSRP is ignored everywhere below.
            List<CellSnapshot2> m = new ArrayList<>();
            for (CellSnapshot2 s : readings) {
                if (CellAnalysis2.isValidSignal(s.rsrp)) {
                    m.add(s);
                }
            }
            // The 20-sample minimum counts only samples whose rsrp passes isValidSignal. Every list
            // below is built from that filtered set.
            if (m.size() < 20) {
                reportText = "Too few measurements in this recording (" + m.size() + ").\n";
            } else {
                StringBuilder report = new StringBuilder();
                // sessionId comes from the parsed recording, not from fileName, so two files of
                // the same session print the same heading.
                report.append("WORST CELLS & DISTRIBUTIONS  " + rec.sessionId);
                report.append("\n");
                report.append(m.size() + " samples");
                report.append("\n\n");
                // collectionSizeOrDefault only sizes the new list: m is a collection, so its size
                // is used and the 10 fallback does not apply.
                List<Integer> rsrpValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(m, 10));
                for (CellSnapshot2 s : m) {
                    rsrpValues.add(s.rsrp);
                }
                // Ascending copy of the RSRP values. Every percentile and share call below gets
                // this sorted list rather than m's recording order.
                List<Integer> rsrp = CollectionsKt.sorted(rsrpValues);
                // SINR values are taken from m, so only samples that also passed the RSRP check
                // count. A sample contributes an SINR value only when both signals are valid.
                List<CellSnapshot2> withSinr = new ArrayList<>();
                for (CellSnapshot2 s : m) {
                    if (CellAnalysis2.isValidSignal(s.sinr)) {
                        withSinr.add(s);
                    }
                }
                List<Integer> sinrValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(withSinr, 10));
                for (CellSnapshot2 s : withSinr) {
                    sinrValues.add(s.sinr);
                }
                List<Integer> sinr = CollectionsKt.sorted(sinrValues);
                report.append("DISTRIBUTION (CDF)\n");
                report.append("  RSRP dBm  5%: " + CellAnalysis2.percentileIntValue(rsrp, 0.05)
                        + "   10%: " + CellAnalysis2.percentileIntValue(rsrp, 0.1)
                        + "   25%: " + CellAnalysis2.percentileIntValue(rsrp, 0.25)
                        + "   50%: " + CellAnalysis2.percentileIntValue(rsrp, 0.5)
                        + "   75%: " + CellAnalysis2.percentileIntValue(rsrp, 0.75)
                        + "   90%: " + CellAnalysis2.percentileIntValue(rsrp, 0.9));
                report.append("\n");
                // The printed thresholds (-80, -90, -100, -105, -110) are fixed text next to the
                // FieldRenderer constants. Changing a constant's value does not change its label
                // here.
                report.append("  RSRP share >= -80: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(rsrp, FieldRenderer.RSRP_GOOD))
                        + "%   -90: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(rsrp, FieldRenderer.RSRP_FAIR))
                        + "%   -100: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(rsrp, FieldRenderer.RSRP_POOR))
                        + "%   -105: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(rsrp, FieldRenderer.RSRP_BAD))
                        + "%   -110: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(rsrp, FieldRenderer.RSRP_VERY_BAD))
                        + "%");
                report.append("\n");
                // SINR percentiles are printed only with at least 20 valid sinr values. The
                // RSRP lines always print, since this branch already has 20 or more samples.
                if (sinr.size() >= 20) {
                    report.append("  SINR dB   5%: " + CellAnalysis2.percentileIntValue(sinr, 0.05)
                            + "   10%: " + CellAnalysis2.percentileIntValue(sinr, 0.1)
                            + "   25%: " + CellAnalysis2.percentileIntValue(sinr, 0.25)
                            + "   50%: " + CellAnalysis2.percentileIntValue(sinr, 0.5)
                            + "   75%: " + CellAnalysis2.percentileIntValue(sinr, 0.75)
                            + "   90%: " + CellAnalysis2.percentileIntValue(sinr, 0.9));
                    report.append("\n");
                    // Same pattern as the RSRP share line: the labels 20, 10, 5 and 0 are literal
                    // text beside the SINR constants they describe.
                    report.append("  SINR share >= 20: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(sinr, FieldRenderer.SINR_EXCELLENT))
                            + "%   10: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(sinr, FieldRenderer.SINR_GOOD))
                            + "%   5: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(sinr, FieldRenderer.SINR_FAIR))
                            + "%   0: " + CellAnalysis2.formatOneDecimal(CellAnalysis2.percentMatching(sinr, FieldRenderer.SINR_POOR))
                            + "%");
                    report.append("\n");
                }
                report.append("\n");
                // LinkedHashMap keeps bands in first-seen order. The printed row order comes only
                // from the comparator applied later, not from this map.
                LinkedHashMap<Integer, List<CellSnapshot2>> byBand = new LinkedHashMap<>();
                for (CellSnapshot2 s : m) {
                    Integer key = s.band;
                    List<CellSnapshot2> group = byBand.get(key);
                    if (group == null) {
                        group = new ArrayList<>();
                        byBand.put(key, group);
                    }
                    group.add(s);
                }
                LinkedHashMap<Integer, List<CellSnapshot2>> bands = new LinkedHashMap<>();
                for (Map.Entry<Integer, List<CellSnapshot2>> entry : byBand.entrySet()) {
                    // A band needs at least 30 samples and band above 0 to get a row. The table
                    // appears only when two or more bands qualify. Share is relative to all
                    // valid-RSRP samples, not just the listed bands.
                    if (entry.getValue().size() >= 30 && entry.getKey().intValue() > 0) {
                        bands.put(entry.getKey(), entry.getValue());
                    }
                }
                if (bands.size() > 1) {
                    report.append("PER BAND\n  band  samples  share  median  p10   SINR med  poor\n");
                    // Rows are ordered by KeyComparator(16). Entries are raw Map.Entry objects
                    // here, so key and value are cast back to the band number and its sample list.
                    for (Object o : CollectionsKt.sortedWith(bands.entrySet(), new KeyComparator(16))) {
                        Map.Entry e = (Map.Entry) o;
                        int band = ((Number) e.getKey()).intValue();
                        List<CellSnapshot2> group = (List<CellSnapshot2>) e.getValue();
                        List<Integer> groupRsrp = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(group, 10));
                        for (CellSnapshot2 s : group) {
                            groupRsrp.add(s.rsrp);
                        }
                        // Per-band RSRP values sorted ascending for the median and 10th-percentile
                        // columns.
                        List<Integer> r = CollectionsKt.sorted(groupRsrp);
                        List<CellSnapshot2> groupWithSinr = new ArrayList<>();
                        for (CellSnapshot2 s : group) {
                            if (CellAnalysis2.isValidSignal(s.sinr)) {
                                groupWithSinr.add(s);
                            }
                        }
                        List<Integer> groupSinr = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(groupWithSinr, 10));
                        for (CellSnapshot2 s : groupWithSinr) {
                            groupSinr.add(s.sinr);
                        }
                        // bandSinr can be empty when no sample in the band has a valid SINR. The
                        // format call then prints "-" in the SINR median column instead of calling
                        // the percentile helper.
                        List<Integer> bandSinr = CollectionsKt.sorted(groupSinr);
                        // A sample is poor below -105 dBm RSRP or with a valid SINR below 0 dB.
                        int sum = 0;
                        for (CellSnapshot2 s : group) {
                            if (s.rsrp < -105 || CellAnalysis2.isValidSignal(s.sinr) && s.sinr < 0) {
                                sum++;
                            }
                        }
                        // Worked example: 12 poor samples in a 40-sample band give 12 * 100.0 / 40
                        // = 30.0, printed as "30%" by %4.0f.
                        double poorPct = sum * 100.0 / group.size();
                        // The share column divides the band size by m.size(), so bands hidden by
                        // the 30-sample or band-above-0 rule still count in the denominator. The
                        // shares of the listed rows can add up to less than 100%.
                        report.append(String.format(Locale.US, "  B%-4d %6d  %4.0f%%  %5d  %4d  %7s  %4.0f%%",
                                band, group.size(), CellAnalysis2.percent(group.size(), m.size()),
                                CellAnalysis2.percentileIntValue(r, 0.5), CellAnalysis2.percentileIntValue(r, 0.1),
                                bandSinr.isEmpty() ? "-" : String.valueOf(CellAnalysis2.percentileIntValue(bandSinr, 0.5)),
                                poorPct));
                        report.append("\n");
                    }
                    report.append("  poor = RSRP below -105 dBm or SINR below 0 dB\n\n");
                }
                // eachCount counts cell changes per key produced by CellMapper in mode 0. The
                // later lookup uses the (pci, earfcn) Pair of each cell, and kotlin Pair compares
                // by value. A cell with no matching key gets 0 handovers out.
                Map handoversOut = GroupingKt.eachCount(new CellMapper(rec.cellChanges, 0));
                // Cells are keyed by the pair of pci and earfcn, so the same PCI on two EARFCNs
                // forms two separate cells with separate scores.
                LinkedHashMap<Pair, List<CellSnapshot2>> byCell = new LinkedHashMap<>();
                for (CellSnapshot2 s : m) {
                    Pair key = new Pair(s.pci, s.earfcn);
                    List<CellSnapshot2> group = byCell.get(key);
                    if (group == null) {
                        group = new ArrayList<>();
                        byCell.put(key, group);
                    }
                    group.add(s);
                }
                LinkedHashMap<Pair, List<CellSnapshot2>> cells = new LinkedHashMap<>();
                for (Map.Entry<Pair, List<CellSnapshot2>> entry : byCell.entrySet()) {
                    // Only cells with 15 or more valid-RSRP samples are scored. Smaller cells are
                    // dropped from the ranking and from the map, but their samples still count in
                    // the distribution lines above.
                    if (entry.getValue().size() >= 15) {
                        cells.put(entry.getKey(), entry.getValue());
                    }
                }
                // One CellScore per kept cell, built in the LinkedHashMap's first-seen order.
                // Ranking happens later through KeyComparator(17).
                List<CellScore> scores = new ArrayList<>(cells.size());
                for (Map.Entry<Pair, List<CellSnapshot2>> entry : cells.entrySet()) {
                    Pair key = entry.getKey();
                    List<CellSnapshot2> value = entry.getValue();
                    List<Integer> cellRsrpValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(value, 10));
                    for (CellSnapshot2 s : value) {
                        cellRsrpValues.add(s.rsrp);
                    }
                    List<Integer> cellRsrp = CollectionsKt.sorted(cellRsrpValues);
                    List<CellSnapshot2> cellWithSinr = new ArrayList<>();
                    for (CellSnapshot2 s : value) {
                        if (CellAnalysis2.isValidSignal(s.sinr)) {
                            cellWithSinr.add(s);
                        }
                    }
                    List<Integer> cellSinrValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cellWithSinr, 10));
                    for (CellSnapshot2 s : cellWithSinr) {
                        cellSinrValues.add(s.sinr);
                    }
                    List<Integer> cellSinr = CollectionsKt.sorted(cellSinrValues);
                    List<CellSnapshot2> poorSamples = new ArrayList<>();
                    // The continue test is the exact negation of the per-band poor rule. A sample
                    // is kept when rsrp < -105, or when sinr is valid and below 0. Both tables
                    // therefore count the same samples as poor.
                    for (CellSnapshot2 s : value) {
                        if (s.rsrp >= -105 && (!CellAnalysis2.isValidSignal(s.sinr) || s.sinr >= 0)) {
                            continue;
                        }
                        poorSamples.add(s);
                    }
                    // Throughput readings are collected for every sample and then filtered. Only
                    // values above 0.0 enter the average, so idle zero readings do not pull it
                    // down.
                    List<Double> speeds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(value, 10));
                    for (CellSnapshot2 s : value) {
                        speeds.add(s.rxMbps);
                    }
                    List<Double> measured = new ArrayList<>();
                    for (Double speed : speeds) {
                        if (speed.doubleValue() > 0.0) {
                            measured.add(speed);
                        }
                    }
                    int samples = value.size();
                    // Index of the lower median: (size - 1) * 0.5 truncated. With 16 samples that
                    // is 7.5, giving element 7. The list is never empty here: each cell kept has
                    // at least 15 samples, and each sample adds one rsrp value.
                    int rsrpMedian = cellRsrp.get(RangesKt.coerceIn((int) ((cellRsrp.size() - 1) * 0.5), 0, cellRsrp.size() - 1)).intValue();
                    // Same lower-median index rule as rsrpMedian. sinrMedian stays null when the
                    // cell has no valid SINR, and the table then prints "-" for it.
                    Integer sinrMedian = cellSinr.isEmpty() ? null
                            : Integer.valueOf(cellSinr.get(RangesKt.coerceIn((int) ((cellSinr.size() - 1) * 0.5), 0,
                            cellSinr.size() - 1)).intValue());
                    double poorPct = poorSamples.size() * 100.0 / value.size();
                    // Worked example: rxMbps values 0.0, 12.0 and 18.0 leave 12.0 and 18.0 after
                    // the filter, giving 15.0. With no positive reading mbps is NaN, which the
                    // table prints as "-".
                    double mbps = measured.isEmpty() ? Double.NaN : CollectionsKt.averageOfDouble(measured);
                    Integer handovers = (Integer) handoversOut.get(key);
                    // Missing entries in handoversOut mean the cell never appeared as a counted
                    // key, and the column then shows 0.
                    int hoOut = handovers != null ? handovers.intValue() : 0;
                    scores.add(new CellScore(key, samples, rsrpMedian, sinrMedian, poorPct, mbps, hoOut, poorSamples));
                }
                List<CellScore> withPoor = new ArrayList<>();
                for (CellScore score : scores) {
                    // Cells with no poor sample (poorPct exactly 0.0) are excluded before ranking,
                    // so a drive with no poor samples reaches the "none" message even with many
                    // scored cells.
                    if (score.poorPct > 0.0) {
                        withPoor.add(score);
                    }
                }
                // At most ten cells are listed, in the order given by KeyComparator(17).
                List worst = CollectionsKt.take(CollectionsKt.sortedWith(withPoor, new KeyComparator(17)), 10);
                report.append("WORST SERVING CELLS (15+ samples, ranked by share of poor samples, weighted by how long the phone was on them)\n");
                if (worst.isEmpty()) {
                    report.append("  none: no cell had poor samples.\n");
                } else {
                    report.append("  PCI/EARFCN     n   poor  RSRP med  SINR med  Mbps  HO out\n");
                    for (Object o : worst) {
                        CellScore score = (CellScore) o;
                        // The cell name is printed as "pci/earfcn" from the Pair's components.
                        String cellName = score.cell.getFirst() + "/" + score.cell.getSecond();
                        String sinrText = score.sinrMedian == null ? "-" : score.sinrMedian.toString();
                        // %-11s left-aligns the cell name; the Mbps column receives a string, so
                        // NaN becomes "-" before formatting.
                        report.append(String.format(Locale.US, "  %-11s %4d  %4.0f%%  %7d  %8s  %5s  %4d",
                                cellName, score.samples, score.poorPct, score.rsrpMedian, sinrText,
                                Double.isNaN(score.mbps) ? "-" : CellAnalysis2.formatOneDecimal(score.mbps),
                                score.handoversOut));
                        report.append("\n");
                    }
                    report.append("  Mbps = average throughput recorded while on that cell (blank when none was recorded).\n\n");
                    // worst was checked non-empty just above, so first() has an element. The
                    // top-ranked cell is the one named in the advice line.
                    CellScore first = (CellScore) CollectionsKt.first(worst);
                    report.append("Start with PCI " + first.cell.getFirst() + " on " + first.cell.getSecond() + ": "
                            + CellAnalysis2.formatOneDecimal(first.poorPct) + "% of its " + first.samples
                            + " samples were poor. Check it in Problem finder (hole / pollution / interference) and, with the tower file, in Model check.");
                    report.append("\n");
                }
                // Poor samples are pooled from at most the first five ranked cells, fewer when the
                // list is shorter. The table itself can list up to ten.
                List poorOnWorst = new ArrayList();
                for (Object o : CollectionsKt.take(worst, 5)) {
                    CollectionsKt.addAll(poorOnWorst, ((CellScore) o).poorSamples);
                }
                List<CellSnapshot2> located = new ArrayList<>();
                for (Object o : poorOnWorst) {
                    CellSnapshot2 s = (CellSnapshot2) o;
                    // A sample needs both lat and lon to be drawn. Samples with only one
                    // coordinate are dropped silently.
                    if (s.lat != null && s.lon != null) {
                        located.add(s);
                    }
                }
                if (!located.isEmpty()) {
                    // lat0 of the first located sample sets the cosine for every rectangle. Widths
                    // are therefore exact near that point and drift slowly for samples far north
                    // or south of it.
                    Double lat0 = located.get(0).lat;
                    // Worked example: at latitude 60, cos is 0.5, so lonStep = 25 / (0.5 * 111320)
                    // ≈ 0.000449 degrees, twice the width in degrees that the same 25 m needs at
                    // the equator.
                    double lonStep = 25.0 / (Math.cos(Math.toRadians(lat0)) * 111320.0);
                    List<Metric2> rects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(located, 10));
                    for (CellSnapshot2 s : located) {
                        double lat = s.lat;
                        double lon = s.lon;
                        int colour = Color.argb(170, 230, 60, 70);
                        // A sinr equal to Integer.MAX_VALUE prints as "-"; every other value
                        // prints as its number.
                        String sinrText = s.sinr == Integer.MAX_VALUE ? "-" : String.valueOf(s.sinr);
                        String info = "Poor sample on PCI " + s.pci + " / " + s.earfcn + "\nRSRP " + s.rsrp
                                + " dBm, SINR " + sinrText + " dB";
                        // Each rectangle sits at the sample's own coordinates rather than on a
                        // grid. The constant third argument equals 25 / 111320, the latitude
                        // counterpart of the 25 m lonStep, so each mark is about 25 m on both
                        // sides.
                        rects.add(new Metric2(lat, lon, 0.0002245777937477542, lonStep, colour, "", info));
                    }
                    // These writes replace the whole map layer. sites is set to an empty list in
                    // the chained assignment, and legend is then replaced by the single red entry.
                    OverlayData.rects = rects;
                    OverlayData.legend = OverlayData.sites = CollectionsKt.emptyList();
                    OverlayData.legend = CollectionsKt.listOf(new Pair(Color.argb(255, 230, 60, 70), "poor sample on the 5 worst cells"));
                    OverlayData.loaded = true;
                    OverlayData.summary = "Worst cells";
                    report.append("\nMap: red squares = poor samples (below -105 dBm or SINR below 0) on the 5 worst cells.\n");
                }
                // When no poor sample has coordinates, this report leaves OverlayData as it was
                // and only the text is returned.
                reportText = report.toString();
            }
        }
        return reportText;
    }

    /**
     * Audits matched cell changes from CellAnalysis2.analyzeHandovers. It summarises
     * same-frequency and between-frequency groups, lists the worst cell pairs and wrong-cell
     * targets, and appends A3 advice. It then replaces the map with one marker per located change,
     * coloured by verdict.
     */
    private final Object handoverAudit() {
        DriveTestReport rec = CellAnalysis2.parseLog(this.fileName, this.csvText);
        String reportText;
        if (rec == null) {
            reportText = "This file is not a BrabeVik recording.";
        } else {
            // The pair carries the event list first and an optional explanation second. A non-null
            // explanation takes precedence and is returned alone, even if the list has entries.
            Pair analysed = CellAnalysis2.analyzeHandovers(rec);
            List events = (List) analysed.getFirst();
            String why = (String) analysed.getSecond();
            if (why != null) {
                reportText = why.concat("\n");
            } else if (events.isEmpty()) {
                // An empty event list with no explanation means no change could be matched, and
                // nothing is drawn.
                reportText = "Could not match cell changes to measurements.\n";
            } else {
                StringBuilder report = new StringBuilder();
                report.append("HANDOVER AUDIT  " + rec.sessionId);
                report.append("\n");
                // The count includes every matched event, fine ones too.
                report.append(events.size()
                        + " cell changes (reselections in idle mode cannot be told apart from handovers in a recording)");
                report.append("\n\n");
                // flag splits events: false goes to the same-frequency group and true to the
                // between-frequencies group. Together the two groups hold every event once.
                List<BandInfo> sameBand = new ArrayList<>();
                for (Object o : events) {
                    if (!((BandInfo) o).flag) {
                        sameBand.add((BandInfo) o);
                    }
                }
                List<BandInfo> crossBand = new ArrayList<>();
                for (Object o : events) {
                    if (((BandInfo) o).flag) {
                        crossBand.add((BandInfo) o);
                    }
                }
                // Both calls always run, one per group, so the section order is fixed: same
                // frequency first, then between frequencies.
                CellAnalysis2.appendSummary(report, "SAME FREQUENCY", sameBand);
                CellAnalysis2.appendSummary(report, "BETWEEN FREQUENCIES", crossBand);
                List<BandInfo> bad = new ArrayList<>();
                for (Object o : events) {
                    // index 0 is a fine change. 1 to 4 are late, too early, wrong cell and
                    // ping-pong, matching the colours, markers and legend below.
                    if (((BandInfo) o).index != 0) {
                        bad.add((BandInfo) o);
                    }
                }
                if (!bad.isEmpty()) {
                    report.append("WORST CELL PAIRS");
                    report.append("\n");
                    // Bad events are grouped by a text key "fromPci/fromEarfcn -> toPci/toEarfcn".
                    // The key is directional, so A -> B and B -> A are separate pairs.
                    LinkedHashMap<String, List<BandInfo>> byPair = new LinkedHashMap<>();
                    for (BandInfo event : bad) {
                        CellChange cellChange = event.technology;
                        String pairKey = cellChange.fromPci + "/" + cellChange.fromEarfcn + " -> " + cellChange.toPci + "/" + cellChange.toEarfcn;
                        List<BandInfo> group = byPair.get(pairKey);
                        if (group == null) {
                            group = new ArrayList<>();
                            byPair.put(pairKey, group);
                        }
                        group.add(event);
                    }
                    // Pairs are ordered by KeyComparator(27) and at most eight are printed.
                    for (Object o : CollectionsKt.take(CollectionsKt.sortedWith(byPair.entrySet(), new KeyComparator(27)), 8)) {
                        Map.Entry entry = (Map.Entry) o;
                        String key = (String) entry.getKey();
                        List value = (List) entry.getValue();
                        // Each pair line joins the verdict counts from CellMapper mode 1 with ",
                        // ", rendered by CELL_DESCRIPTION. The limit -1 means no limit, so the
                        // "..." truncation text is never used.
                        report.append("  " + key + ": "
                                + CollectionsKt.joinToString(GroupingKt.eachCount(new CellMapper(value, 1)).entrySet(), ", ",
                                "", "", -1, "...", FieldRenderer.CELL_DESCRIPTION));
                        report.append("\n");
                    }
                    List<BandInfo> wrong = new ArrayList<>();
                    for (BandInfo event : bad) {
                        // Only wrong-cell verdicts that named a stronger cell (text not null) feed
                        // the stronger-cell list.
                        if (event.index == 3 && event.text != null) {
                            wrong.add(event);
                        }
                    }
                    // Grouping by the stronger cell's text gives one line per distinct cell, with
                    // the number of wrong-cell changes that pointed at it.
                    LinkedHashMap<String, List<BandInfo>> byName = new LinkedHashMap<>();
                    for (BandInfo event : wrong) {
                        String key = event.text;
                        List<BandInfo> group = byName.get(key);
                        if (group == null) {
                            group = new ArrayList<>();
                            byName.put(key, group);
                        }
                        group.add(event);
                    }
                    if (!byName.isEmpty()) {
                        report.append("\n");
                        report.append("After a wrong-cell change, the cell that was clearly stronger:");
                        report.append("\n");
                        // Ordered by KeyComparator(28) and capped at five names.
                        for (Object o : CollectionsKt.take(CollectionsKt.sortedWith(byName.entrySet(), new KeyComparator(28)), 5)) {
                            Map.Entry entry = (Map.Entry) o;
                            report.append("  " + (String) entry.getKey() + "  (" + ((List) entry.getValue()).size()
                                    + "x) - candidate for a neighbour relation or a better A3 offset toward it");
                            report.append("\n");
                        }
                    }
                    report.append("\n");
                }
                report.append("A3 ADVISOR  (typical defaults: offset 3 dB, hysteresis 1 dB, time-to-trigger 320 ms)");
                report.append("\n");
                // The advice reuses the same two groups as the summaries, so every event feeds
                // exactly one advice block.
                CellAnalysis2.appendAdvice(report, "Same frequency", sameBand);
                CellAnalysis2.appendAdvice(report, "Between frequencies", crossBand);
                report.append("\n");
                report.append("Limits: timing is judged from about 1 s samples; 'late' needs the target 3 dB stronger for 4 s or more before the change, or the old cell at -112 dBm or lower. Parameters are the network's: a change is a suggestion to test, and the simulator cannot predict its effect on handovers.");
                report.append("\n");
                // Only events whose CellChange has both lat and lon are drawn. The others still
                // count in all the text sections above.
                List<BandInfo> located = new ArrayList<>();
                for (Object o : events) {
                    CellChange cellChange = ((BandInfo) o).technology;
                    if (cellChange.lat != null && cellChange.lon != null) {
                        located.add((BandInfo) o);
                    }
                }
                BandInfo first = CollectionsKt.firstOrNull(located);
                CellChange firstChange;
                Double firstLat;
                double lat0;
                // The first located event fixes the latitude for the cosine. Without one, lat0
                // falls back to 0.0 and the drawing loop runs zero times, so the fallback only
                // keeps lonStep finite.
                if (first != null && (firstChange = first.technology) != null && (firstLat = firstChange.lat) != null) {
                    lat0 = firstLat;
                } else {
                    lat0 = 0.0;
                }
                // Markers are 30 m wide on the ground, with longitude scaled by cos(lat0) as in
                // the worst-cells map.
                double lonStep = 30.0 / (Math.cos(Math.toRadians(lat0)) * 111320.0);
                List<Metric2> rects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(located, 10));
                for (BandInfo event : located) {
                    // Verdicts 1 to 4 get their own colour and letter. Index 0 and any other value
                    // get translucent green and no letter, which the legend calls fine.
                    int verdict = event.index;
                    int colour;
                    if (verdict == 1) {
                        colour = Color.argb(190, 230, 60, 70);
                    } else if (verdict == 2) {
                        colour = Color.argb(190, 255, 150, 0);
                    } else if (verdict == 3) {
                        colour = Color.argb(190, 150, 70, 200);
                    } else if (verdict == 4) {
                        colour = Color.argb(190, 240, 220, 0);
                    } else {
                        colour = Color.argb(150, 40, 190, 110);
                    }
                    String marker = verdict == 1 ? "L" : verdict == 2 ? "E" : verdict == 3 ? "W" : verdict == 4 ? "P" : "";
                    double lat = event.technology.lat;
                    double lon = event.technology.lon;
                    String title = event.getBandName();
                    CellChange cellChange = event.technology;
                    Integer levelDiff = event.number;
                    String levelText;
                    // Worked example: a difference of 4 prints "+4 dB", 0 prints "+0 dB" and -2
                    // prints "-2 dB", since negative numbers carry their own sign.
                    if (levelDiff != null) {
                        int diff = levelDiff.intValue();
                        String sign = diff >= 0 ? "+" : "";
                        levelText = "target " + sign + diff + " dB over the old cell at the change";
                    } else {
                        levelText = "level difference unknown";
                    }
                    String stronger = event.text;
                    // The tooltip gives the verdict title, the from and to cells, the level text
                    // and, when known, the stronger cell afterwards.
                    String info = title + ": PCI " + cellChange.fromPci + "/" + cellChange.fromEarfcn + " -> "
                            + cellChange.toPci + "/" + cellChange.toEarfcn + "\n" + levelText
                            + (stronger != null ? "\nstronger cell afterwards: ".concat(stronger) : "");
                    // The constant third argument equals 30 / 111320, the latitude counterpart of
                    // the 30 m lonStep, so each marker is square on the ground.
                    rects.add(new Metric2(lat, lon, 0.00026949335249730504, lonStep, colour, marker, info));
                }
                // The layer is replaced even when no event had coordinates; rects is then an empty
                // list while loaded is still set to true.
                OverlayData.rects = rects;
                OverlayData.legend = OverlayData.sites = CollectionsKt.emptyList();
                OverlayData.legend = CollectionsKt.listOf(new Pair[]{
                        new Pair(Color.argb(255, 230, 60, 70), "L  late"),
                        new Pair(Color.argb(255, 255, 150, 0), "E  too early"),
                        new Pair(Color.argb(255, 150, 70, 200), "W  wrong cell"),
                        new Pair(Color.argb(255, 240, 220, 0), "P  ping-pong"),
                        new Pair(Color.argb(255, 40, 190, 110), "fine")});
                OverlayData.loaded = true;
                OverlayData.summary = "Handover audit";
                reportText = report.append("Map: red late, orange too early, purple wrong cell, yellow ping-pong, green fine.")
                        .append("\n").toString();
            }
        }
        return reportText;
    }

    /**
     * Reports how close the handset came to its uplink power ceiling from samples with a txDbm
     * value. It adds a median pathloss at capped samples and builds a 50 m grid map coloured by
     * average Tx per square.
     */
    private final Object uplinkPowerReport() {
        DriveTestReport rec = CellAnalysis2.parseLog(this.fileName, this.csvText);
        String reportText;
        if (rec == null) {
            reportText = "This file is not a BrabeVik recording.";
        } else {
            StringBuilder report = new StringBuilder();
            Iterable<CellSnapshot2> readings = rec.readings;
            // Only samples with a non-null txDbm are used. GPS, pathloss and all counts below come
            // from this subset.
            List<CellSnapshot2> withTx = new ArrayList<>();
            for (CellSnapshot2 s : readings) {
                if (s.txDbm != null) {
                    withTx.add(s);
                }
            }
            if (withTx.isEmpty()) {
                // No sample had a non-null txDbm, so no counts or map are produced and OverlayData
                // is left as it was.
                reportText = "No uplink Tx power in this recording.\n\nThis map needs PUSCH transmit power, which only the rooted DIAG capture records, and only while the phone is actually sending (an upload, a speed test, or a call). Record again with the root capture on and run a short upload on the weak spots, then open this.";
            } else {
                int count = withTx.size();
                // capped counts samples at 22 dBm or more; watch counts 18 to 21 dBm. The ranges
                // do not overlap, so capped + watch never exceeds count.
                int capped = 0;
                for (CellSnapshot2 s : withTx) {
                    if (s.txDbm.intValue() >= 22) {
                        capped++;
                    }
                }
                int watch = 0;
                for (CellSnapshot2 s : withTx) {
                    int tx = s.txDbm;
                    if (18 <= tx && tx < 22) {
                        watch++;
                    }
                }
                // withTx was checked non-empty above, so the throw is not reached. The loop keeps
                // the largest txDbm.
                Iterator<CellSnapshot2> it = withTx.iterator();
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                int peak = it.next().txDbm;
                while (it.hasNext()) {
                    int tx = it.next().txDbm;
                    if (peak < tx) {
                        peak = tx;
                    }
                }
                // Worked example: Tx values 20, 22 and 23 sum to 65, and the line prints an
                // average of 65 / 3 = 21.7 dBm.
                int sum = 0;
                for (CellSnapshot2 s : withTx) {
                    sum += s.txDbm.intValue();
                }
                report.append("Samples with uplink Tx power: " + count);
                report.append("\n");
                report.append(String.format(Locale.US, "Uplink-limited (Tx >= %d dBm): %d  (%.0f%%)",
                        22, capped, CellAnalysis2.percent(capped, count)));
                report.append("\n");
                report.append(String.format(Locale.US, "Thin headroom (%d-%d dBm): %d  (%.0f%%)",
                        18, 21, watch, CellAnalysis2.percent(watch, count)));
                report.append("\n");
                report.append(String.format(Locale.US, "Peak Tx: %d dBm   average Tx: %.1f dBm", peak, (double) sum / count));
                report.append("\n");
                // Peaks of 23 or more get the single-carrier note and peaks of 20 to 22 the EN-DC
                // note. A peak below 20 adds no line.
                if (peak >= 23) {
                    report.append("Peak reached the single-carrier ceiling (~23 dBm): the handset was maxed out.\n");
                } else if (20 <= peak && peak < 23) {
                    report.append("Peak sat near the EN-DC per-leg cap (~20 dBm).\n");
                }
                report.append("\n");
                // Samples with a positive prach value are the ones the text reports as pathloss.
                // Zero or null values are left out.
                List<CellSnapshot2> pl = new ArrayList<>();
                for (CellSnapshot2 s : withTx) {
                    Integer prach = s.prach;
                    if (prach != null && prach.intValue() > 0) {
                        pl.add(s);
                    }
                }
                // The five-sample minimum counts all Tx samples with a pathloss, not the capped
                // ones, so the median can rest on a single capped sample.
                if (pl.size() >= 5) {
                    List<CellSnapshot2> limited = new ArrayList<>();
                    for (CellSnapshot2 s : pl) {
                        if (s.txDbm.intValue() >= 22) {
                            limited.add(s);
                        }
                    }
                    if (!limited.isEmpty()) {
                        List<Integer> losses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(limited, 10));
                        for (CellSnapshot2 s : limited) {
                            losses.add(s.prach);
                        }
                        // Index size / 2 picks the upper middle for even sizes. Worked example:
                        // sorted pathloss 90, 95, 100 and 110 gives index 2, so 100 dB.
                        List<Integer> topLoss = CollectionsKt.sorted(losses);
                        report.append("At the uplink-limited samples the median pathloss is about "
                                + topLoss.get(topLoss.size() / 2).intValue() + " dB");
                        report.append("\n\n");
                    }
                }
                List<CellSnapshot2> located = new ArrayList<>();
                for (CellSnapshot2 s : withTx) {
                    if (s.lat != null && s.lon != null) {
                        located.add(s);
                    }
                }
                // Without coordinates the text is still returned, and any earlier map is cleared
                // by reset.
                if (located.isEmpty()) {
                    report.append("No GPS fix on the Tx samples, so no map. The numbers above still hold.\n");
                    OverlayData.reset();
                    reportText = report.toString();
                } else {
                    // The first located sample is the grid origin. Rows and columns are counted
                    // from it, and its latitude sets the cosine for every square.
                    CellSnapshot2 origin = CollectionsKt.first(located);
                    double cos = Math.cos(Math.toRadians(origin.lat));
                    HashMap<Long, CoverageCounts> squares = new HashMap<>();
                    for (CellSnapshot2 s : located) {
                        // 50 m grid key: row index in the high 32 bits, column index in the low 32 bits.
                        long northIndex = (long) Math.floor((s.lat - origin.lat) * 111320.0 / 50.0);
                        Long key = (northIndex << 32)
                                | ((long) Math.floor((s.lon - origin.lon) * 111320.0 * cos / 50.0) & 0xffffffffL);
                        // One CoverageCounts per grid square, created on the first sample that
                        // falls in it.
                        CoverageCounts counts = squares.get(key);
                        if (counts == null) {
                            counts = new CoverageCounts();
                            // first (the maximum) and second (the sum) hold Tx power (txDbm) in this report. Starting
                            // the maximum at -99 lets the first sample's Tx replace it, unless
                            // that Tx is -99 or lower.
                            counts.first = -99;
                            squares.put(key, counts);
                        }
                        int tx = s.txDbm;
                        // third counts the samples in the square; it is the divisor for the
                        // average Tx.
                        counts.second += tx;
                        counts.third++;
                        if (tx > counts.first) {
                            counts.first = tx;
                        }
                        Integer prach = s.prach;
                        // fourth sums pathloss and fifth counts only the samples that had one, so
                        // the pathloss average ignores samples without it.
                        if (prach != null && prach.intValue() > 0) {
                            counts.fourth = s.prach.intValue() + counts.fourth;
                            counts.fifth++;
                        }
                    }
                    // Column width in degrees for 50 m at the origin's latitude. It mirrors the
                    // cos factor used in the key so columns decode back to the same spacing.
                    double lonStep = 50.0 / (cos * 111320.0);
                    List<Map.Entry<Long, CoverageCounts>> filled = new ArrayList<>();
                    for (Map.Entry<Long, CoverageCounts> entry : squares.entrySet()) {
                        // Every square is created by a sample that immediately increments third,
                        // so each square passes this filter.
                        if (entry.getValue().third >= 1) {
                            filled.add(entry);
                        }
                    }
                    List<Metric2> rects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(filled, 10));
                    // high and fair count squares, not samples, and feed the "spot(s)" line at the
                    // end.
                    int high = 0;
                    int fair = 0;
                    for (Map.Entry<Long, CoverageCounts> entry : filled) {
                        Long key = entry.getKey();
                        CoverageCounts sample = entry.getValue();
                        // Worked example: three samples at 21, 22 and 23 dBm give 66 / 3 = 22.0,
                        // which is at the limit and makes the square red.
                        double avgTx = (double) sample.second / sample.third;
                        int colour;
                        if (avgTx >= 22.0) {
                            high++;
                            colour = Color.argb(170, 230, 60, 70);
                        } else if (avgTx >= 18.0) {
                            fair++;
                            colour = Color.argb(150, 240, 150, 40);
                        } else {
                            colour = Color.argb(45, 150, 150, 150);
                        }
                        String meta = sample.fifth > 0
                                ? ", pathloss ~" + (sample.fourth / sample.fifth) + " dB" : "";
                        // The arithmetic shift restores the signed row, and +0.5 moves to the
                        // square's centre. The constant equals 50 / 111320, the latitude height of
                        // a 50 m row.
                        double sLat = ((int) (key >> 32) + 0.5) * 0.0004491555874955084 + origin.lat;
                        String marker = "";
                        // Casting the low 32 bits to int restores a negative column. Worked
                        // example: column -3 is stored as 0xFFFFFFFD and reads back as -3.
                        double sLon = ((int) (key & 0xffffffffL) + 0.5) * lonStep + origin.lon;
                        // Marker thresholds equal the colour thresholds, so red squares get "!"
                        // and orange squares get "~".
                        if (avgTx >= 22.0) {
                            marker = "!";
                        } else if (avgTx >= 18.0) {
                            marker = "~";
                        }
                        // The square's peak comes from first, which each sample raised to its own
                        // Tx when higher.
                        String peakLine = String.format(Locale.US, "average Tx %.0f dBm, peak %d dBm\n", avgTx, sample.first);
                        String verdict = avgTx >= 22.0
                                ? "Uplink-limited: the phone is at or near max transmit power here. Expect slow uploads, RACH trouble and dropped calls on the uplink."
                                : avgTx >= 18.0 ? "Thin uplink headroom: climbing toward the ceiling."
                                : "Uplink power comfortable.";
                        String metric = "50 m square, " + sample.third + " samples" + meta + "\n" + peakLine + verdict;
                        rects.add(new Metric2(sLat, sLon, 0.0004491555874955084, lonStep, colour, marker, metric));
                    }
                    OverlayData.rects = rects;
                    OverlayData.legend = OverlayData.sites = CollectionsKt.emptyList();
                    OverlayData.legend = CollectionsKt.listOf(new Pair[]{
                            new Pair(Color.argb(255, 230, 60, 70), "!  uplink-limited (avg Tx >= 22 dBm)"),
                            new Pair(Color.argb(255, 240, 150, 40), "~  thin headroom (18-21 dBm)"),
                            new Pair(Color.argb(255, 150, 150, 150), "comfortable")});
                    OverlayData.loaded = true;
                    OverlayData.summary = "Uplink-limited map";
                    // The closing text reports the red and orange square counts gathered in the
                    // loop above.
                    reportText = report.append("Map: red = the phone was transmitting at or near its ceiling (uplink-limited); orange = headroom getting thin. ")
                            .append("Red squares at " + high + " spot(s), orange at " + fair + ".")
                            .append("\nThese are the places to raise the site, add an uplink carrier, or lower the required MCS \u2014 low downlink RSRP alone will not show them.\n")
                            .toString();
                }
            }
        }
        return reportText;
    }

    /**
     * Dispatches on kind. Cases 0, 3 and 4 call helper methods; case 1 (Timing Advance) and the
     * default (best band) are built inline; case 2 returns the summary text from SummaryReport.
     */
    @Override
    public final Object invoke() {
        // Default message reused by case 2 and the default branch. The default branch overwrites
        // this variable with its own result text whenever the recording parses.
        String notRecording = "This file is not a BrabeVik recording.";
        switch (this.kind) {
            case 0:
                return worstCellsReport();
            case 1: {
                String name = this.fileName;
                String csv = this.csvText;
                // lineSequence splits on \n, \r\n and \r alike, so files saved with any line
                // ending give the same row list.
                List<String> lines = SequencesKt.toList(StringsKt.lineSequence(csv));
                String result;
                // Fewer than two lines means there is a header at most and no data row.
                if (lines.size() < 2) {
                    result = "Empty file.\n";
                } else {
                    // indexOf returns -1 for a missing column. Only ta_dist_m and pci are
                    // required; the other columns are checked before each use.
                    ArrayList header = CellAnalysis2.splitCsvLine(lines.get(0));
                    int taIndex = header.indexOf("ta_dist_m");
                    int pciIndex = header.indexOf("pci");
                    int arfcnIndex = header.indexOf("arfcn");
                    int siteIndex = header.indexOf("site_dist_m");
                    int techIndex = header.indexOf("tech");
                    int rsrpIndex = header.indexOf("rsrp");
                    if (taIndex >= 0 && pciIndex >= 0) {
                        // Cells are keyed by their printed label "PCI x / f y". Rows with no arfcn
                        // value share the "?" label for their PCI.
                        LinkedHashMap<String, TaCell> cells = new LinkedHashMap<>();
                        List<Double> distances = new ArrayList<>();
                        int size = lines.size();
                        for (int i = 1; i < size; i++) {
                            ArrayList row = CellAnalysis2.splitCsvLine(lines.get(i));
                            // A row must be long enough for both required columns. With no tech
                            // column every row counts as LTE; with one, only rows whose value is
                            // exactly "LTE" are used.
                            if (row.size() > taIndex && row.size() > pciIndex && (techIndex < 0 || "LTE".equals(CollectionsKt.getOrNull(row, techIndex)))) {
                                // Rows with a TA value that does not parse as a number are skipped
                                // entirely, so they count in no total.
                                Double distance = StringsKt.toDoubleOrNull((String) row.get(taIndex));
                                if (distance != null) {
                                    double dist = distance;
                                    Object pci = row.get(pciIndex);
                                    // getOrNull also returns null for the -1 index of a missing
                                    // arfcn column, which is why the "?" fallback covers both
                                    // cases.
                                    String arfcn = (String) CollectionsKt.getOrNull(row, arfcnIndex);
                                    if (arfcn == null) {
                                        arfcn = "?";
                                    }
                                    String label = "PCI " + pci + " / f " + arfcn;
                                    TaCell cell = cells.get(label);
                                    if (cell == null) {
                                        cell = new TaCell(label);
                                        cells.put(label, cell);
                                    }
                                    cell.distances.add(distance);
                                    distances.add(distance);
                                    String rsrpText;
                                    Integer rsrp;
                                    // RSRP is optional per row. Only rows with a parsable value
                                    // add to withRsrp, the divisor for the edge share.
                                    if (rsrpIndex >= 0 && (rsrpText = (String) CollectionsKt.getOrNull(row, rsrpIndex)) != null) {
                                        rsrp = StringsKt.toIntOrNull(rsrpText);
                                    } else {
                                        rsrp = null;
                                    }
                                    if (rsrp != null) {
                                        cell.withRsrp++;
                                        // Worked example: a sample 3200 m out at -108 dBm counts
                                        // as edge; at exactly 3000 m, or at -105 dBm, it does not.
                                        if (dist > 3000.0 && rsrp.intValue() < -105) {
                                            cell.edge++;
                                        }
                                    }
                                    String siteText;
                                    Double site;
                                    // The map site distance is used only when present and above 0.
                                    // A zero or missing value keeps the row out of the overshoot
                                    // ratio.
                                    if (siteIndex >= 0 && (siteText = (String) CollectionsKt.getOrNull(row, siteIndex)) != null) {
                                        site = StringsKt.toDoubleOrNull(siteText);
                                    } else {
                                        site = null;
                                    }
                                    if (site != null && site > 0.0) {
                                        cell.withSiteDistance++;
                                        // Worked example: with the site 1000 m away the limit is
                                        // 1000 * 2.5 + 500 = 3000 m, so only a TA distance above
                                        // 3000 m counts as overshoot.
                                        if (dist > site * 2.5 + 500) {
                                            cell.overshoot++;
                                        }
                                    }
                                }
                            }
                        }
                        // distances grows together with the per-cell lists, so an empty list means
                        // no row passed every filter.
                        if (distances.isEmpty()) {
                            result = "No LTE samples with Timing Advance in this recording (3G / 2G have none).\n";
                        } else {
                            StringBuilder report = new StringBuilder("TIMING ADVANCE  ".concat(name));
                            report.append("\n");
                            report.append(distances.size()
                                    + " LTE samples. One TA step is about 78 m, so distance is a rough range from the serving site, not exact.");
                            report.append("\n\n");
                            int[] buckets = {0, 0, 0, 0, 0};
                            for (Double d : distances) {
                                int bucket;
                                // Upper bounds are exclusive. Worked example: 3000 m falls in
                                // bucket 2 (3 - 5 km), not in bucket 1.
                                if (d < 1000.0) {
                                    bucket = 0;
                                } else if (d < 3000.0) {
                                    bucket = 1;
                                } else if (d < 5000.0) {
                                    bucket = 2;
                                } else if (d < 10000.0) {
                                    bucket = 3;
                                } else {
                                    bucket = 4;
                                }
                                buckets[bucket]++;
                            }
                            String[] bucketNames = {"under 1 km", "1 - 3 km", "3 - 5 km", "5 - 10 km", "over 10 km"};
                            for (int i = 0; i < 5; i++) {
                                // Each bucket is a share of all LTE samples, so the five lines add
                                // up to about 100 %.
                                report.append(String.format(Locale.US, "  %-11s %5.1f %%",
                                        bucketNames[i], buckets[i] * 100.0 / distances.size()));
                                report.append("\n");
                            }
                            report.append("\nPER SERVING CELL (largest distances first)\n");
                            Collection<TaCell> values = cells.values();
                            // Cells are ordered by RecordComparator(3) and at most twelve are
                            // listed.
                            for (Object o : CollectionsKt.take(CollectionsKt.sortedWith(values, new RecordComparator(3)), 12)) {
                                TaCell cell = (TaCell) o;
                                // Each cell's distances are sorted ascending, so last() gives the
                                // maximum for the max column.
                                List sorted = CollectionsKt.sorted(cell.distances);
                                int n = sorted.size();
                                String median = CellAnalysis2.formatNumber(CellAnalysis2.percentileValue(sorted, 0.5));
                                String p90 = CellAnalysis2.formatNumber(CellAnalysis2.percentileValue(sorted, 0.9));
                                String max = CellAnalysis2.formatNumber(((Number) CollectionsKt.last(sorted)).doubleValue());
                                report.append("  " + cell.label + ": " + n + " samples, median " + median + " m, P90 "
                                        + p90 + " m, max " + max + " m");
                                report.append("\n");
                                int withSite = cell.withSiteDistance;
                                // The overshoot warning needs at least 5 samples with a site
                                // distance and more than a quarter of them over the limit. Worked
                                // example: 3 of 10 gives 12 > 10 and prints; 2 of 10 does not.
                                if (withSite >= 5) {
                                    int over = cell.overshoot;
                                    if (over * 4 > withSite) {
                                        report.append("      [!] TA distance is much larger than the distance to the site on the map in "
                                                + over + " of " + withSite
                                                + " samples: overshoot, or the site position / sector is wrong.");
                                        report.append("\n");
                                    }
                                }
                            }
                            List<Double> allSorted = CollectionsKt.sorted(distances);
                            // The largest sorted value is 0 or less only when no sample reports a
                            // positive distance, which triggers the TA-hidden message in place of
                            // every later section.
                            if (CollectionsKt.last(allSorted).doubleValue() <= 0.0) {
                                report.append("\n[!] Every Timing Advance value in this file is 0: this phone does not report TA to apps (or it is in a mode that hides it), so no distance or edge-of-coverage result can be given from it.\n");
                                result = report.toString();
                            } else {
                                // The narrow-spread warning needs at least 5 cells and less than
                                // 600 m between the 10th and 90th percentile of all distances.
                                if (cells.size() >= 5 && CellAnalysis2.percentileValue(allSorted, 0.9) - CellAnalysis2.percentileValue(allSorted, 0.1) < 600.0) {
                                    report.append("[!] The distance is almost the same (within 600 m) for " + cells.size()
                                            + " different cells. Some phones report a fixed or averaged Timing Advance, so do not trust it as a true distance here; compare it with the site distance on the map instead.");
                                    report.append("\n");
                                }
                                List<TaCell> edgeCells = new ArrayList<>();
                                for (TaCell cell : cells.values()) {
                                    int withRsrp = cell.withRsrp;
                                    // A cell is listed at the edge when it has at least 5 RSRP
                                    // samples and more than a fifth of them are edge samples.
                                    // Worked example: 2 of 10 gives 10, not above 10, so the cell
                                    // is not listed.
                                    if (withRsrp >= 5 && cell.edge * 5 > withRsrp) {
                                        edgeCells.add(cell);
                                    }
                                }
                                // edgeTotal sums edge samples over all cells, listed or not, and
                                // is taken as a share of all LTE samples rather than of samples
                                // with RSRP.
                                int edgeTotal = 0;
                                for (TaCell cell : cells.values()) {
                                    edgeTotal += cell.edge;
                                }
                                report.append("\nEDGE OF COVERAGE (far from the cell AND weak: over 3 km and RSRP under -105 dBm)\n");
                                report.append("  " + CellAnalysis2.formatNumber(edgeTotal * 100.0 / distances.size()) + " % of the LTE samples");
                                report.append("\n");
                                // Edge cells are ordered by RecordComparator(4) and at most eight
                                // are printed.
                                for (Object o : CollectionsKt.take(CollectionsKt.sortedWith(edgeCells, new RecordComparator(4)), 8)) {
                                    TaCell cell = (TaCell) o;
                                    report.append("  [!] " + cell.label + ": " + cell.edge + " of " + cell.withRsrp
                                            + " samples at the edge: this cell is stretched to its limit here, check a closer site or a tilt change.");
                                    report.append("\n");
                                }
                                if (edgeCells.isEmpty()) {
                                    report.append("  No cell was at its edge for more than 20 % of its samples.\n");
                                }
                                report.append("  (A fixed time threshold such as 500 microseconds would be about 75 km, far beyond any cell, so the distance in metres is used instead.)\n");
                                int far = 0;
                                for (Double d : distances) {
                                    if (d.doubleValue() > 5000.0) {
                                        far++;
                                    }
                                }
                                report.append("\n");
                                // More than 10 % of samples beyond 5 km selects the overshoot
                                // reading. Worked example: 11 of 100 gives 110 > 100.
                                if (10 * far > distances.size()) {
                                    report.append("Reading: " + CellAnalysis2.formatNumber(far * 100.0 / distances.size())
                                            + " % of the time the phone was served from over 5 km. In a city that means overshoot (downtilt or lower power); in open country it can be normal.");
                                    report.append("\n");
                                } else {
                                    report.append("Reading: most samples are within 5 km of the serving cell.\n");
                                }
                                result = report.toString();
                            }
                        }
                    } else {
                        result = "This recording has no Timing Advance column (needs BrabeVik v66 or later).\n";
                    }
                }
                return result;
            }
            case 2: {
                // The summary report parses the recording and returns SummaryReport's text. It
                // does not touch OverlayData.
                DriveTestReport rec = CellAnalysis2.parseLog(this.fileName, this.csvText);
                return rec != null ? SummaryReport.build(rec).text : notRecording;
            }
            case 3:
                return handoverAudit();
            case 4:
                return uplinkPowerReport();
            default: {
                // Best-band report: compares LTE and NR bands by RSRP, SINR, throughput and poor
                // share, suggests one band for speed and one for coverage, and maps the strongest
                // band per 50 m square.
                DriveTestReport rec = CellAnalysis2.parseLog(this.fileName, this.csvText);
                if (rec != null) {
                    StringBuilder board = new StringBuilder();
                    Iterable<CellSnapshot2> readings = rec.readings;
                    List<CellSnapshot2> band = new ArrayList<>();
                    for (CellSnapshot2 s : readings) {
                        // Candidates need a valid rsrp, a band above 0 and tech exactly "LTE" or
                        // "NR". Bands are keyed by band together with tech, so the same number under
                        // LTE and NR counts as two bands.
                        if (CellAnalysis2.isValidSignal(s.rsrp) && s.band > 0 && ("LTE".equals(s.tech) || "NR".equals(s.tech))) {
                            band.add(s);
                        }
                    }
                    // The 20-sample minimum counts only samples that passed all three filters
                    // above.
                    if (band.size() < 20) {
                        notRecording = "Too few LTE/NR measurements with a band in this recording (" + band.size() + ").\n";
                    } else {
                        int total = band.size();
                        LinkedHashMap<BandSpec, List<CellSnapshot2>> byBand = new LinkedHashMap<>();
                        for (CellSnapshot2 s : band) {
                            BandSpec key = new BandSpec(s.band, s.tech);
                            List<CellSnapshot2> group = byBand.get(key);
                            if (group == null) {
                                group = new ArrayList<>();
                                byBand.put(key, group);
                            }
                            group.add(s);
                        }
                        LinkedHashMap<BandSpec, List<CellSnapshot2>> groups = new LinkedHashMap<>();
                        for (Map.Entry<BandSpec, List<CellSnapshot2>> entry : byBand.entrySet()) {
                            // Bands with fewer than 15 samples are left out of the table and the
                            // picks, but their samples stay in total and in the map list.
                            if (entry.getValue().size() >= 15) {
                                groups.put(entry.getKey(), entry.getValue());
                            }
                        }
                        String str = "-";
                        // With no qualifying band, str stays "-" in the message; with exactly one,
                        // its label is shown.
                        if (groups.size() < 2) {
                            BandSpec dominant = CollectionsKt.firstOrNull(groups.keySet());
                            if (dominant != null) {
                                String label = dominant.label();
                                if (label != null) {
                                    str = label;
                                }
                            }
                            board.append("Only one band carried this drive (" + str + "). ")
                                    .append("Record a route that crosses more bands to compare them.\n");
                            // Any earlier map is cleared because no comparison map is drawn for a
                            // single band.
                            OverlayData.reset();
                            notRecording = board.toString();
                        } else {
                            List<CarrierSample> samples = new ArrayList<>(groups.size());
                            for (Map.Entry<BandSpec, List<CellSnapshot2>> entry : groups.entrySet()) {
                                BandSpec key = entry.getKey();
                                List<CellSnapshot2> value = entry.getValue();
                                List<Integer> rsrpValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(value, 10));
                                for (CellSnapshot2 s : value) {
                                    rsrpValues.add(s.rsrp);
                                }
                                List<Integer> r = CollectionsKt.sorted(rsrpValues);
                                List<CellSnapshot2> withSinr = new ArrayList<>();
                                for (CellSnapshot2 s : value) {
                                    if (CellAnalysis2.isValidSignal(s.sinr)) {
                                        withSinr.add(s);
                                    }
                                }
                                List<Integer> sinrValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(withSinr, 10));
                                for (CellSnapshot2 s : withSinr) {
                                    sinrValues.add(s.sinr);
                                }
                                List<Integer> sinr = CollectionsKt.sorted(sinrValues);
                                List<Double> speeds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(value, 10));
                                for (CellSnapshot2 s : value) {
                                    speeds.add(s.rxMbps);
                                }
                                List<Double> measured = new ArrayList<>();
                                for (Double speed : speeds) {
                                    if (speed.doubleValue() > 0.0) {
                                        measured.add(speed);
                                    }
                                }
                                // Same poor rule as the worst-cells report: RSRP below -105, or a
                                // valid SINR below 0.
                                int poor = 0;
                                for (CellSnapshot2 s : value) {
                                    if (s.rsrp < -105 || CellAnalysis2.isValidSignal(s.sinr) && s.sinr < 0) {
                                        poor++;
                                    }
                                }
                                double poorPct = poor * 100.0 / value.size();
                                int count = value.size();
                                // Share is relative to every filtered LTE/NR sample, including
                                // bands dropped by the 15-sample rule.
                                double share = CellAnalysis2.percent(value.size(), total);
                                // edge is the 10th-percentile pick of the band's ascending RSRP
                                // list, printed as edge(p10).
                                int median = ChartPalette.pickAt(r, 0.5);
                                int edge = ChartPalette.pickAt(r, 0.1);
                                Integer sinrMedian = sinr.isEmpty() ? null : Integer.valueOf(ChartPalette.pickAt(sinr, 0.5));
                                double avgSpeed = measured.isEmpty() ? Double.NaN : CollectionsKt.averageOfDouble(measured);
                                samples.add(new CarrierSample(key, count, share, median, edge, sinrMedian, avgSpeed, poorPct));
                            }
                            // Rows follow KeyComparator(14). This order also fixes palette
                            // colours, legend order and which row wins ties in the picks below.
                            List rows = CollectionsKt.sortedWith(samples, new KeyComparator(14));
                            board.append("BEST-BAND SUGGESTION  " + rec.sessionId);
                            board.append("\n");
                            board.append(total + " LTE/NR samples, " + rows.size() + " bands");
                            board.append("\n\nband   MHz   samples  share  RSRP med  edge(p10)  SINR med  Mbps   poor\n");
                            for (Object o : rows) {
                                CarrierSample row = (CarrierSample) o;
                                // Bands whose centerFrequency is 0 or less print "-" in the MHz
                                // column.
                                String mhz = row.band.centerFrequency() > 0 ? String.valueOf(row.band.centerFrequency()) : "-";
                                String sinrText = row.sinrMedian == null ? "-" : row.sinrMedian.toString();
                                // avgMbps is NaN when the band has no throughput reading.
                                board.append(String.format(Locale.US, "%-5s %5s %7d  %4.0f%%  %7d  %8d   %7s  %5s  %3.0f%%",
                                        row.band.label(), mhz, row.samples, row.sharePct, row.medianRsrp, row.edgeRsrp, sinrText,
                                        Double.isNaN(row.avgMbps) ? "-" : CellAnalysis2.formatOneDecimal(row.avgMbps), row.poorPct));
                                board.append("\n");
                            }
                            board.append("edge(p10) = the RSRP the weakest 10% of samples beat \u2014 how well the band holds the far edge.\npoor = share below -105 dBm or SINR below 0 dB.\n\n");
                            // If any row has a measured throughput, the speed pick uses throughput
                            // only and ignores SINR entirely.
                            boolean hasThroughput = false;
                            for (Object o : rows) {
                                if (!Double.isNaN(((CarrierSample) o).avgMbps)) {
                                    hasThroughput = true;
                                    break;
                                }
                            }
                            CarrierSample speedPick;
                            if (hasThroughput) {
                                List<CarrierSample> measuredRows = new ArrayList<>();
                                for (Object o : rows) {
                                    if (!Double.isNaN(((CarrierSample) o).avgMbps)) {
                                        measuredRows.add((CarrierSample) o);
                                    }
                                }
                                // Largest avgMbps among measured rows. The comparison is strict,
                                // so on a tie the earlier row in rows order stays the pick.
                                Iterator<CarrierSample> it = measuredRows.iterator();
                                CarrierSample best;
                                if (!it.hasNext()) {
                                    best = null;
                                } else {
                                    best = it.next();
                                    if (it.hasNext()) {
                                        double bestValue = best.avgMbps;
                                        do {
                                            CarrierSample next = it.next();
                                            double value = next.avgMbps;
                                            if (Double.compare(bestValue, value) < 0) {
                                                best = next;
                                                bestValue = value;
                                            }
                                        } while (it.hasNext());
                                    }
                                }
                                speedPick = best;
                            } else {
                                List<CarrierSample> withSinr = new ArrayList<>();
                                for (Object o : rows) {
                                    if (((CarrierSample) o).sinrMedian != null) {
                                        withSinr.add((CarrierSample) o);
                                    }
                                }
                                Iterator<CarrierSample> it = withSinr.iterator();
                                CarrierSample best;
                                if (!it.hasNext()) {
                                    best = null;
                                } else {
                                    best = it.next();
                                    if (it.hasNext()) {
                                        Integer firstSinr = best.sinrMedian;
                                        // Only rows with a non-null sinrMedian reach this loop,
                                        // so the -99 fallback is never used for them.
                                        int bestValue = firstSinr != null ? firstSinr.intValue() : -99;
                                        do {
                                            CarrierSample next = it.next();
                                            Integer nextSinr = next.sinrMedian;
                                            int value = nextSinr != null ? nextSinr.intValue() : -99;
                                            // Strict comparison again: equal SINR medians keep the
                                            // earlier row.
                                            if (bestValue < value) {
                                                best = next;
                                                bestValue = value;
                                            }
                                        } while (it.hasNext());
                                    }
                                }
                                // When no row has throughput or SINR, the first row in comparator
                                // order becomes the speed pick.
                                speedPick = best != null ? best : (CarrierSample) CollectionsKt.first(rows);
                            }
                            List<CarrierSample> wide = new ArrayList<>();
                            for (Object o : rows) {
                                // Only bands holding at least 5 % of all LTE/NR samples can be the
                                // coverage pick. With no such band, coveragePick stays null.
                                if (((CarrierSample) o).sharePct >= 5.0) {
                                    wide.add((CarrierSample) o);
                                }
                            }
                            Iterator<CarrierSample> wideIt = wide.iterator();
                            CarrierSample coveragePick;
                            if (!wideIt.hasNext()) {
                                coveragePick = null;
                            } else {
                                coveragePick = wideIt.next();
                                if (wideIt.hasNext()) {
                                    // Best edge RSRP, penalised by the share of poor samples.
                                    int bestValue = coveragePick.edgeRsrp - (int) coveragePick.poorPct;
                                    do {
                                        CarrierSample next = wideIt.next();
                                        // Worked example: edge -108 with 12.7 % poor scores -108 -
                                        // 12 = -120, while edge -112 with 3.0 % poor scores -115
                                        // and wins, since the cast drops the fraction.
                                        int value = next.edgeRsrp - (int) next.poorPct;
                                        if (bestValue < value) {
                                            coveragePick = next;
                                            bestValue = value;
                                        }
                                    } while (wideIt.hasNext());
                                }
                            }
                            board.append("SUGGESTION\n");
                            // The reason text follows what the pick was based on: throughput, SINR
                            // median, or neither. Bands at 2300 MHz or above get the high-band
                            // note.
                            board.append("  For SPEED: " + speedPick.band.label() + (hasThroughput && !Double.isNaN(speedPick.avgMbps)
                                    ? " \u2014 best measured throughput (" + CellAnalysis2.formatOneDecimal(speedPick.avgMbps) + " Mbps)"
                                    : speedPick.sinrMedian != null ? " \u2014 best SINR (median " + speedPick.sinrMedian + " dB)"
                                    : " \u2014 no throughput or SINR recorded")
                                    + (speedPick.band.centerFrequency() >= 2300 ? ", a high band: fast but short range." : "."));
                            board.append("\n");
                            String coverageLabel = coveragePick.band.label();
                            int edge = coveragePick.edgeRsrp;
                            String poorText = CellAnalysis2.formatOneDecimal(coveragePick.poorPct);
                            int mhz = coveragePick.band.centerFrequency();
                            // centerFrequency from 1 to 1000 MHz gets the low-band note; 0 or an
                            // unknown band gets none.
                            board.append("  For COVERAGE: " + coverageLabel + " \u2014 best edge (p10 " + edge + " dBm, " + poorText
                                    + "% poor)" + (1 <= mhz && mhz < 1001
                                    ? ", a low band: reaches farthest and holds indoors." : "."));
                            board.append("\n");
                            // The advice is merged when both picks are the same band, compared by
                            // BandSpec equality rather than row identity.
                            if (Objects.equals(speedPick.band, coveragePick.band)) {
                                board.append("\n");
                                board.append("  " + speedPick.band.label()
                                        + " wins on both \u2014 lock to it from the Band-lock menu for a steady, fast connection on this route.");
                                board.append("\n");
                            } else {
                                board.append("\n");
                                board.append("  Fixed route needing speed: lock " + speedPick.band.label()
                                        + ". Edge / indoor / stability: lock " + coveragePick.band.label() + ". ");
                                board.append("Moving around a lot: leave it unlocked and let the phone pick. Lock from the Band-lock menu (root).\n");
                            }
                            board.append("\n");
                            // Map samples come from band, not groups, so bands dropped by the
                            // 15-sample rule can still own a square.
                            List<CellSnapshot2> located = new ArrayList<>();
                            for (CellSnapshot2 s : band) {
                                if (s.lat != null && s.lon != null) {
                                    located.add(s);
                                }
                            }
                            if (located.isEmpty()) {
                                board.append("No GPS fix, so no map \u2014 the table above still holds.\n");
                                OverlayData.reset();
                                notRecording = board.toString();
                            } else {
                                // Colours follow row order and wrap with the modulo when there are
                                // more rows than palette entries, so two bands can then share a
                                // colour.
                                HashMap<BandSpec, Integer> carrierColour = new HashMap<>();
                                int index = 0;
                                for (Object o : rows) {
                                    carrierColour.put(((CarrierSample) o).band, ChartPalette.PALETTE[index % ChartPalette.PALETTE.length]);
                                    index++;
                                }
                                // The first located sample is the grid origin, and rows and
                                // columns are counted from it as in the uplink map.
                                CellSnapshot2 origin = CollectionsKt.first(located);
                                double cos = Math.cos(Math.toRadians(origin.lat));
                                HashMap<Long, CellSamples> squares = new HashMap<>();
                                for (CellSnapshot2 s : located) {
                                    // 50 m grid key: row index in the high 32 bits, column index in the low 32 bits.
                                    long northIndex = (long) Math.floor((s.lat - origin.lat) * 111320.0 / 50.0);
                                    Long key = (northIndex << 32)
                                            | ((long) Math.floor((s.lon - origin.lon) * 111320.0 * cos / 50.0) & 0xffffffffL);
                                    CellSamples cell = squares.get(key);
                                    if (cell == null) {
                                        cell = new CellSamples();
                                        squares.put(key, cell);
                                    }
                                    BandSpec bandKey = new BandSpec(s.band, s.tech);
                                    double level = s.rsrp;
                                    double sinrBonus;
                                    if (CellAnalysis2.isValidSignal(s.sinr)) {
                                        sinrBonus = s.sinr * 0.5;
                                    } else {
                                        sinrBonus = 0.0;
                                    }
                                    // Worked example: RSRP -95 with SINR 10 scores -95 + 5 = -90;
                                    // an invalid SINR adds nothing, so the score is plain RSRP.
                                    double effective = level + sinrBonus;
                                    // Per square, totals maps each BandSpec to a two-element
                                    // array: the running sum of scores and the sample count.
                                    HashMap totals = cell.totals;
                                    double[] sums = (double[]) totals.get(bandKey);
                                    if (sums == null) {
                                        sums = new double[2];
                                        totals.put(bandKey, sums);
                                    }
                                    sums[0] += effective;
                                    sums[1] += 1.0;
                                }
                                double lonStep = 50.0 / (cos * 111320.0);
                                List<Metric2> rects = new ArrayList<>();
                                for (Map.Entry<Long, CellSamples> cellAt : squares.entrySet()) {
                                    Long key = cellAt.getKey();
                                    CellSamples value = cellAt.getValue();
                                    // Picks the band with the highest average score in the square.
                                    // Ties keep the earlier entry in HashMap iteration order.
                                    Iterator it = value.totals.entrySet().iterator();
                                    Object best;
                                    if (!it.hasNext()) {
                                        best = null;
                                    } else {
                                        best = it.next();
                                        if (it.hasNext()) {
                                            Map.Entry first = (Map.Entry) best;
                                            double bestLevel = ((double[]) first.getValue())[0] / ((double[]) first.getValue())[1];
                                            do {
                                                Object next = it.next();
                                                Map.Entry candidate = (Map.Entry) next;
                                                double level = ((double[]) candidate.getValue())[0] / ((double[]) candidate.getValue())[1];
                                                if (Double.compare(bestLevel, level) < 0) {
                                                    bestLevel = level;
                                                    best = next;
                                                }
                                            } while (it.hasNext());
                                        }
                                    }
                                    Map.Entry strongest = (Map.Entry) best;
                                    Metric2 rect;
                                    if (strongest == null) {
                                        rect = null;
                                    } else {
                                        BandSpec strongestBand = (BandSpec) strongest.getKey();
                                        Integer colourValue = carrierColour.get(strongestBand);
                                        // Bands missing from carrierColour are those dropped by
                                        // the 15-sample rule; they get a fixed fallback colour and
                                        // have no legend row.
                                        int colour = colourValue != null ? colourValue.intValue() : -7829368;
                                        // The sample count in the tooltip covers every band in the
                                        // square, not only the strongest one.
                                        int sampleTotal = 0;
                                        for (Object sums : value.totals.values()) {
                                            sampleTotal += (int) ((double[]) sums)[1];
                                        }
                                        // Column decode as in the uplink map: the low 32 bits cast
                                        // to int restore a negative column before centring with
                                        // +0.5.
                                        double sLon = ((int) (key & 0xffffffffL) + 0.5) * lonStep + origin.lon;
                                        String info = "50 m square, " + sampleTotal + " samples\nStrongest band here: "
                                                + strongestBand.label() + "\n"
                                                + CollectionsKt.joinToString(CollectionsKt.sortedWith(value.totals.entrySet(), new KeyComparator(15)),
                                                "\n", "", "", -1, "...", FieldRenderer.BAND_LEVEL);
                                        // The palette colour keeps its RGB, and its alpha is
                                        // replaced by 0xaa so streets stay visible under the
                                        // squares.
                                        rect = new Metric2(((int) (key >> 32) + 0.5) * 0.0004491555874955084 + origin.lat,
                                                sLon, 0.0004491555874955084, lonStep, 0xffffff & colour | 0xaa000000, "", info);
                                    }
                                    if (rect != null) {
                                        rects.add(rect);
                                    }
                                }
                                OverlayData.rects = rects;
                                OverlayData.legend = OverlayData.sites = CollectionsKt.emptyList();
                                List<Pair> legend = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rows, 10));
                                for (Object o : rows) {
                                    CarrierSample row = (CarrierSample) o;
                                    Integer colour = carrierColour.get(row.band);
                                    if (colour == null) {
                                        colour = -7829368;
                                    }
                                    // Legend swatches force full alpha with 0xff000000, and bands
                                    // without a palette entry show the same fallback colour as
                                    // their squares.
                                    legend.add(new Pair(colour.intValue() | 0xff000000, row.band.label()));
                                }
                                OverlayData.legend = legend;
                                OverlayData.loaded = true;
                                OverlayData.summary = "Best band per area";
                                board.append("Map: each 50 m square is coloured by the band that was strongest there (RSRP plus a touch of SINR). It shows which band owns which streets \u2014 handy before you lock one.\n");
                                notRecording = board.toString();
                            }
                        }
                    }
                }
                // Holds the not-a-recording message, the too-few-samples or single-band text, or
                // the full board, depending on the path taken.
                return notRecording;
            }
        }
    }
}
