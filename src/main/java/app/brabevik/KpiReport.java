/*
 * Builds one of three text reports from a single recording, chosen by mode: a KPI scorecard
 * against editable targets, a coverage-problem report, or a list of missing-neighbour candidates.
 * invoke parses the file with CellAnalysis2.parseLog on every call. A null parse result gives a
 * fixed message instead of any report. The scorecard and neighbour reports are assembled line by
 * line in a StringBuilder; the coverage report is delegated whole to
 * CoverageProblemFinder.buildReport.
 */
package app.brabevik;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the inputs as a no-argument function, so the report is built only when invoke is called.
 * Every field is final, so repeated calls read the same inputs.
 */
public final class KpiReport extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final String folder;
    public final String fileName;
    public final int    mode;
    public final MainActivity activity;
    /**
     * targets is read only in the scorecard branch, and neighbourCells and threshold only in the
     * coverage-problem branch. The missing-neighbour branch uses none of the three.
     */
    public final KpiThresholds targets;
    public final List   neighbourCells;
    public final double threshold;

    public KpiReport(String folder, String fileName, int mode, MainActivity mainActivity,
                     KpiThresholds kpiThresholds, List list, double d) {
        // Passing 0 to the Lambda base sets the arity to zero, matching Function0.invoke, which
        // takes no arguments.
        super(0);
        this.folder        = folder;
        this.fileName      = fileName;
        this.mode          = mode;
        this.activity      = mainActivity;
        this.targets       = kpiThresholds;
        this.neighbourCells = list;
        this.threshold     = d;
    }

    @Override
    public final Object invoke() {
        Object t;
        String fileName  = this.fileName;
        String folder    = this.folder;
        // A null report means the file could not be read as a recording, so the method stops at
        // once with a fixed message and builds no section.
        DriveTestReport report = CellAnalysis2.parseLog(folder, fileName);
        if (report == null) {
            return "This file is not a BrabeVik recording.";
        }
        MainActivity mainActivity = this.activity;
        // mode picks the report. Equal to codeSettings gives the scorecard; equal to codeReset
        // gives missing neighbours; any other value gives the coverage report. codeSettings is
        // tested first, so it wins if both codes are the same value.
        if (this.mode == mainActivity.codeSettings) {
            KpiThresholds th = this.targets;
            // summarize computes every figure used below, both those judged against th and those
            // shown without a target, in one pass over the report.
            KpiSummary summarize = CellAnalysis2.summarize(report, th);
            StringBuilder rep = new StringBuilder();
            // failed.element is read at the end as the number of missed targets, and it chooses PASS or
            // FAIL.
            kotlin.jvm.internal.Ref.IntRef failed = new kotlin.jvm.internal.Ref.IntRef();
            // The header names the folder, for example "KPI SCORECARD  drive1", and is followed by
            // the sample, duration and distance line.
            rep.append("KPI SCORECARD  ".concat(folder));
            rep.append("\n");

            String durationText = CellAnalysis2.formatOneDecimal(summarize.durationMin);
            String distanceText = CellAnalysis2.formatOneDecimal(summarize.distanceKm);
            int n = summarize.samples;
            // With 1200 samples, 20 minutes and 14.25 km this reads "1200 samples, 20.0 min, 14.3
            // km", assuming formatOneDecimal rounds to one decimal as its name says.
            rep.append(n + " samples, " + durationText + " min, " + distanceText + " km");
            rep.append("\n\n");
            rep.append("     KPI                    result    target\n");


            // With no samples, only the header and one message are written: no KPI rows, no other
            // figures and no PASS or FAIL line, so failed is never read.
            if (n == 0) {
                t = ViewUtilsKt.buildChecked(rep, "No usable samples in this file.\n", "toString(...)");
            }else {
                // 1. RSRP
                String rsrpName = ViewUtilsKt.appendIntAndString(
                        new StringBuilder("RSRP >= "), Integer.valueOf(th.rsrpDbm), " dBm");
                // The RSRP row passes when rsrpPct reaches th.rsrpPct. The comparison is >=, so
                // 95.0 against a target of 95 passes and 94.9 fails. The int target is widened to
                // double before the comparison.
                CellAnalysis2.appendCheckRow(failed, rep, rsrpName,
                        CellAnalysis2.formatOneDecimal(summarize.rsrpPct).concat("%"),
                        ViewUtilsKt.appendIntAndString(
                                new StringBuilder(">= "), Integer.valueOf(th.rsrpPct), "%"),
                        summarize.rsrpPct >= (double) th.rsrpPct);

                // 2. SINR
                String sinr = ViewUtilsKt.appendIntAndString(
                        new StringBuilder("SINR >= "), Integer.valueOf(th.sinrDb), " dB");
                double sinrOkPct   = summarize.sinrPct;
                int    sinrSamples = summarize.sinrSamples;
                // naEnter holds the "n/a" text reused by the ping row when no ping figure exists.
                String naEnter = "n/a";
                // With zero SINR samples there is no share to compare, so the result shows "n/a"
                // and the row gets null instead of a true or false verdict.
                String result  = sinrSamples == 0
                        ? "n/a"
                        : CellAnalysis2.formatOneDecimal(sinrOkPct).concat("%");
                String target = ViewUtilsKt.appendIntAndString(
                        new StringBuilder(">= "), Integer.valueOf(th.sinrPct), "%");
                Boolean pass = sinrSamples == 0 ? null : Boolean.valueOf(sinrOkPct >= (double) th.sinrPct);
                CellAnalysis2.appendCheckRow(failed, rep, sinr, result, target, pass);

                // 3. HO/min
                String hoPerMinName = "Handovers per minute";
                String hoPerMin = CellAnalysis2.formatOneDecimal(summarize.handoversPerMin);
                // The handover target is built by plain concatenation, for example "<= 6", with no
                // unit or percent sign, unlike the other targets.
                String target_hopermin = "<= " + th.handoversPerMin;
                // The row passes at or under the target: 6.0 handovers per minute against 6
                // passes, and 6.1 fails.
                boolean pass_hopermin = summarize.handoversPerMin <= (double) th.handoversPerMin;
                CellAnalysis2.appendCheckRow(failed, rep, hoPerMinName, hoPerMin, target_hopermin, pass_hopermin);

                // 4. ping-pong
                String result_pingpong = summarize.handovers == 0
                        ? "-"
                        : CellAnalysis2.formatOneDecimal(summarize.pingPongShare).concat("%");
                String target_pingpong = ViewUtilsKt.appendIntAndString(
                        new StringBuilder("<= "), Integer.valueOf(th.pingPongPct), "%");
                Boolean pass_pingpong = summarize.handovers == 0
                        ? null
                        : Boolean.valueOf(summarize.pingPongShare <= (double) th.pingPongPct);
                CellAnalysis2.appendCheckRow(failed, rep, "Ping-pong share of HO", result_pingpong, target_pingpong, pass_pingpong);

                // 5. outages
                String result_outage = ViewUtilsKt.appendIntAndString(
                        new StringBuilder().append(summarize.outages).append(" ("), Integer.valueOf(summarize.outageSeconds), "s)");
                String target_outage = "0";
                // The fixed target is zero, so a single outage fails the row whatever its length.
                boolean pass_outage = summarize.outages == 0;
                CellAnalysis2.appendCheckRow(failed, rep, "Service outages", result_outage, target_outage, pass_outage);

                // 6. ping average
                String result_pingAvg = !Double.isNaN(summarize.pingAvgMs)
                        ? CellAnalysis2.formatOneDecimal(summarize.pingAvgMs).concat(" ms")
                        : naEnter;
                String target_pingAvg = ViewUtilsKt.appendIntAndString(
                        new StringBuilder("<= "), Integer.valueOf(th.pingMs), " ms");
                Boolean pass_pingAvg = Double.isNaN(summarize.pingAvgMs)
                        ? null
                        : Boolean.valueOf(summarize.pingAvgMs <= (double) th.pingMs);
                CellAnalysis2.appendCheckRow(failed, rep, "Ping average", result_pingAvg, target_pingAvg, pass_pingAvg);

                rep.append("\n");
                rep.append("Other figures (no target)");
                rep.append("\n");

                // RSRP mean
                String result_rsrpMean = CellAnalysis2.formatOneDecimal(summarize.rsrpMean);
                String result_rsrpWeakPct = CellAnalysis2.formatOneDecimal(summarize.rsrpWeakPct);
                // rsrpP5 is appended as it is, without formatOneDecimal, unlike the mean and the
                // weak share beside it.
                rep.append("  RSRP mean " + result_rsrpMean + " dBm,  5th percentile "
                        + summarize.rsrpP5 + " dBm,  below -110: " + result_rsrpWeakPct + "%");
                rep.append("\n");

                // SINR mean
                if (sinrSamples > 0) {
                    String sinrMean = CellAnalysis2.formatOneDecimal(summarize.sinrMean);
                    String sinrPosPct = CellAnalysis2.formatOneDecimal(summarize.sinrPosPct);
                    rep.append(ViewUtilsKt.concatFourStrings(
                            "  SINR mean ", sinrMean, " dB,  >= 0 dB: ", sinrPosPct, "%"));
                    rep.append("\n");
                }

                // RSRQ
                String result_rsrqPct = CellAnalysis2.formatOneDecimal(summarize.rsrqOkPct);
                // The -15 dB RSRQ bound is fixed text here and is not taken from the editable
                // targets.
                rep.append("  RSRQ >= -15 dB: " + result_rsrqPct + "%");
                rep.append("\n");

                // Handovers
                rep.append(
                        "  Handovers " + summarize.handovers
                                + ",  ping-pong " + summarize.pingPongs);
                rep.append("\n");

                // Speed tests
                if (summarize.speedTests > 0) {
                    String downloadMb = CellAnalysis2.formatOneDecimal(summarize.dlMbps);
                    String uploadMb = CellAnalysis2.formatOneDecimal(summarize.ulMbps);
                    String pingMaxMs = CellAnalysis2.formatOneDecimal(summarize.pingMaxMs);
                    rep.append("  Speed tests " + summarize.speedTests
                            + ": DL " + downloadMb + " Mbps"
                            + ", UL " + uploadMb + " Mbps"
                            + ", ping max " + pingMaxMs + " ms");
                    rep.append("\n");
                }

                // Measured rx average
                if (!Double.isNaN(summarize.rxAvgMbps)) {
                    String rxAvgMbps = CellAnalysis2.formatOneDecimal(summarize.rxAvgMbps);
                    rep.append("  Measured rx average (active only) " + rxAvgMbps + " Mbps");
                    rep.append("\n");
                }

                rep.append("\n");

                // Final result
                String result_result = failed.element == 0
                        ? "RESULT: PASS (all targets met)"
                        : ViewUtilsKt.concatMixedFiveB(
                        "RESULT: FAIL (", failed.element, " target",
                        failed.element > 1 ? "s" : "", " missed)");
                rep.append(result_result);
                rep.append("\n");

                // This advice text is fixed and does not read th, so it stays the same after the
                // targets are edited.
                rep.append("Targets are editable (Analysis menu > KPI targets). "
                        + "Typical drive-test gates: RSRP -100 in 95%, SINR 5 in 90%, "
                        + "<= 6 HO/min, ping < 60 ms; your contract values rule.");
                rep.append("\n");
                t = rep.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(t, "toString(...)");
            }
        } else {
            // Any mode other than codeReset (with codeSettings already ruled out) hands the parsed
            // report, neighbourCells and threshold to CoverageProblemFinder and returns its text
            // directly.
            if (this.mode != mainActivity.codeReset) {
                t = CoverageProblemFinder.buildReport(
                        report, this.neighbourCells, this.threshold);
                return t;
            } else {
                // Only readings with a non-empty neighbour list can show a candidate, so the rest
                // are dropped before counting or judging the minimum size.
                List with = report.readings;
                ArrayList filtered = new ArrayList();
                Iterator iterator = with.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (!((CellSnapshot2) next).neighbours.isEmpty()) {
                        filtered.add(next);
                    }
                }
                // Fewer than 30 such readings ends the analysis with a message, for example 29
                // qualifying readings are not enough.
                if (filtered.size() < 30) {
                    return "This recording has no neighbour lists (or too few). "
                            + "Record again with BrabeVik v66 or later.\n";
                } else {
                    // Both maps use the same key, a Pair of the neighbour's PCI and its second
                    // field. seenCounts counts the readings in which the neighbour qualified, and
                    // bestRsrp keeps its strongest qualifying level.
                    HashMap seenCounts = new HashMap();
                    HashMap bestRsrp = new HashMap();
                    Iterator sampleIterator = filtered.iterator();
                    // The report is built inside the top of this loop and runs only once every
                    // reading has been counted. Its return statements are the only way out of the
                    // loop; the counting is at the bottom.
                    while (true) {
                        if (!sampleIterator.hasNext()) {
                            // Every handover source and target PCI is collected, so that a cell
                            // already used in a handover is not offered as missing.
                            List changes = report.cellChanges;
                            ArrayList toPciList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(changes, 10));
                            Iterator changeIt = changes.iterator();
                            while (changeIt.hasNext()) {
                                toPciList.add(Integer.valueOf(
                                        ((CellChange) changeIt.next()).toPci));
                            }
                            Set toPcis = kotlin.collections.CollectionsKt.toSet(toPciList);
                            ArrayList fromPciList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(changes, 10));
                            Iterator changeIt2 = changes.iterator();
                            while (changeIt2.hasNext()) {
                                fromPciList.add(Integer.valueOf(
                                        ((CellChange) changeIt2.next()).fromPci));
                            }
                            // The exclusion set holds PCIs only. A neighbour is dropped if its PCI
                            // appears in any handover, whatever its second key field.
                            Set excludedPcisCOPY = kotlin.collections.SetsKt.plus(
                                    toPcis, kotlin.collections.CollectionsKt.toSet(fromPciList));
                            // The bar is about 3% of the qualifying readings, with a floor of 5.
                            // Integer division gives 100 readings → 3 → 5 and 660 readings → 20.
                            int minSamples = Math.max(5, filtered.size() / 33);
                            Iterable entrySet =
                                    ((Map) seenCounts).entrySet();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(entrySet,
                                    "<get-entries>(...)");
                            ArrayList candidates = new ArrayList();
                            // An entry is kept only if it reached minSamples and its PCI is not in
                            // the exclusion set. Both conditions must hold.
                            Iterator candIt = entrySet.iterator();
                            while (candIt.hasNext()) {
                                Object item = candIt.next();
                                Map.Entry entry = (Map.Entry) item;
                                Object value =
                                        entry.getValue();
                                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value,
                                        "<get-value>(...)");
                                boolean countOk =
                                        ((Number) value).intValue() >= minSamples;
                                boolean notExcluded = !excludedPcisCOPY.contains(
                                        ((kotlin.Pair) entry.getKey()).getFirst());
                                if (countOk && notExcluded) {
                                    candidates.add(item);
                                }
                            }
                            // KeyComparator(11) decides the order of the candidates, and only the
                            // first 12 of that order are printed.
                            List ranked = kotlin.collections.CollectionsKt.sortedWith(
                                    candidates,
                                    new KeyComparator(11));
                            StringBuilder rptSb = new StringBuilder();
                            rptSb.append("MISSING NEIGHBOUR CANDIDATES  " + report.sessionId);
                            rptSb.append("\n");
                            rptSb.append(filtered.size() + " samples with neighbour lists, "
                                    + changes.size() + " handovers");
                            rptSb.append("\n\n");
                            // With no candidate, the message still reports the minSamples bar that
                            // was applied, and the report ends there.
                            if (ranked.isEmpty()) {
                                rptSb.append("No cell was within 6 dB of the serving cell often enough (needs "
                                        + minSamples + "+ samples) without being used in a handover.");
                                rptSb.append("\n");
                                return rptSb.toString();
                            }
                            ViewUtilsKt.appendGroupAndTail(
                                    "Seen within 6 dB of the serving cell in ",
                                    minSamples,
                                    "+ samples, but never a handover source or target:",
                                    rptSb, "\n\n");
                            Iterable top12 = kotlin.collections.CollectionsKt.take(ranked, 12);
                            Iterator iterator3 = top12.iterator();
                            while (iterator3.hasNext()) {
                                Object rankedItem = iterator3.next();
                                Map.Entry rankedEntry =
                                        (Map.Entry) rankedItem;
                                kotlin.jvm.internal.Intrinsics.checkNotNull(rankedEntry);
                                kotlin.Pair key = (kotlin.Pair) rankedEntry.getKey();
                                Integer seenCount =
                                        (Integer) rankedEntry.getValue();
                                Object[] args = new Object[6];
                                Locale US = Locale.US;
                                // The second key field is passed to RrcMessageText.bandName and is
                                // also printed as a number beside the PCI.
                                String name = RrcMessageText.bandName(
                                        ((Number) key.getSecond()).intValue());
                                kotlin.jvm.internal.Intrinsics.checkNotNull(seenCount);
                                // The share is taken over the readings that have neighbour lists,
                                // not over all readings. For example, 40 of 400 gives 10.0,
                                // printed as "10%" by %2.0f.
                                double pct = ((double) seenCount.intValue()) * 100.0
                                        / ((double) filtered.size());
                                // Every counted key was also written to bestRsrp in the same step,
                                // so this lookup finds a value for every key.
                                Object it = bestRsrp.get(key);
                                args[0] = key.getFirst();
                                args[1] = key.getSecond();
                                args[2] = name;
                                args[3] = seenCount;
                                args[4] = Double.valueOf(pct);
                                args[5] = it;
                                // The six arguments fill the format in order: PCI, second field,
                                // band name, count, percent and best level. US locale keeps the
                                // output the same on every device.
                                ViewUtilsKt.appendFormatted(args, 6, US,
                                        "  PCI %-4d %-5d %-4s seen %4d x (%2.0f%%)  best %d dBm",
                                        rptSb);
                                rptSb.append("\n");
                            }
                            String note = "\nThese are candidates, not proof: a cell on another band is"
                                    + " normally reached by inter-frequency measurements, not by a"
                                    + " neighbour entry. For same-carrier cells, check that the"
                                    + " relation exists in the serving cell's neighbour list; the"
                                    + " exact check needs the SIB4/5 and measurement configuration"
                                    + " (RRC capture, root).\n";
                            // The closing note is added after the list, and the result is returned
                            // as the report.
                            t = ViewUtilsKt.buildChecked(rptSb, note, "toString(...)");
                            return t;
                        }
                        Object next = sampleIterator.next();
                        CellSnapshot2 sample = (CellSnapshot2) next;
                        Collection neighboursCopy =
                                (Collection) sample.neighbours;
                        Iterator nsIt = neighboursCopy.iterator();
                        while (true) {
                            if (!nsIt.hasNext()) {
                                break;
                            }
                            Object nsNext = nsIt.next();
                            // The Triple is read as PCI first, an unused second field carried into
                            // the key, and the level third.
                            kotlin.Triple nb = (kotlin.Triple) nsNext;
                            // A neighbour counts only if its PCI differs from the serving one, its
                            // level is at least -112, and it is no more than 6 dB under
                            // sample.rsrp. With sample.rsrp at -95, levels of -101 and above
                            // qualify.
                            boolean differentPci = ((Number) nb.getFirst()).intValue() != sample.pci;
                            // With a weak serving level such as -115, the 6 dB window would allow
                            // -121, but the -112 floor is then the stricter bound.
                            boolean aboveThreshold = ((Number) nb.getThird()).intValue() >= -112;
                            // Only neighbours within 6 dB of the serving level count.
                            boolean withinServingGap = ((Number) nb.getThird()).intValue()
                                    >= sample.rsrp - 6;
                            if (differentPci && aboveThreshold && withinServingGap) {
                                kotlin.Pair key = new kotlin.Pair(nb.getFirst(), nb.getSecond());
                                // merge puts 1 for a key seen for the first time; for a key
                                // already present it combines the old value with 1 through
                                // OpDispatcher(0).
                                seenCounts.merge(key, 1, new OpDispatcher(0));
                                Object it =
                                        bestRsrp.get(key);
                                // -200 is a start value below any level that can pass the -112
                                // floor, so the first qualifying level always replaces it.
                                if (it == null) {
                                    it = -200;
                                }
                                // Keeps the strongest level seen for this key; for example, -104
                                // then -99 leaves -99.
                                bestRsrp.put(key, Math.max(((Number) it).intValue(),
                                        ((Number) nb.getThird()).intValue()));
                            }
                        }
                    }
                }
            }
        }
        // Only the scorecard branch, with or without samples, reaches this return; the other
        // branches return earlier.
        return t;
    }
}
