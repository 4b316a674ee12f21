/*
 * Turns a recorded file into one of two plain-text reports. ReportGenerator is a no-argument
 * function object: invoke parses the file, then builds the mismatch report when mode equals the
 * activity's codeFilter and the site parameter sheet otherwise. generateSiteSheet groups readings
 * that have an RSRP by EARFCN and band and prints per-group statistics. generateMismatchReport
 * combines the reselection ladder held in ReselectionLadder's static state with measured serving
 * and neighbour levels, lists rule-based findings, then adds fixed planning inputs and the latest
 * steering events. Both reports stamp the time of generation, not the time of the recording.
 */
package app.brabevik;

import kotlin.text.StringsKt;
import com.example.brabevik.MainActivity;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends Lambda with arity 0 and implements Function0, so an instance can be handed on as a
 * no-argument function; invoke always yields a String, typed as Object.
 */
public final class ReportGenerator extends Lambda<Object> implements Function0<Object> {
    public final String path;
    public final String fileName;
    public final int mode;
    public final MainActivity activity;

    public ReportGenerator(String path, String fileName, int mode, MainActivity activity) {
        super(0);
        this.path = path;
        this.fileName = fileName;
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Parse failure is checked first, so neither report generator ever sees a null recording.
     */
    @Override
    public final Object invoke() {
        String report;
        DriveTestReport parsed = CellAnalysis2.parseLog(this.path, this.fileName);
        // A null from parseLog is reported with a fixed message string rather than an exception,
        // so callers always get text back.
        if (parsed == null) {
            return "This file is not a BrabeVik recording.";
        }
        // mode is compared against the activity's current codeFilter value; any other mode,
        // including unknown ones, falls through to the site sheet.
        if (this.mode == activity.codeFilter) {
            return ReportGeneratorKt.generateMismatchReport(parsed.readings);
        }
        List<CellSnapshot2> readings = parsed.readings;
        report = ReportGeneratorKt.generateSiteSheet(readings);
        return report;
    }
}

/**
 * Holds the two report builders as static methods, which read their inputs from the readings
 * argument and from ReselectionLadder's static fields.
 */
final class ReportGeneratorKt {
    /**
     * Builds one block per (earfcn, band) group, in the order given by KeyComparator(5). Returns a
     * fixed message when there are no readings at all.
     */
    public static final String generateSiteSheet(List<CellSnapshot2> readings) {
        if (readings.isEmpty()) {
            return "No readings.";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Integer.MAX_VALUE in rsrp marks a sample with no value. Dropping those keeps max and
        // average below from being dominated by the sentinel.
        List<CellSnapshot2> good = new ArrayList<>();
        for (CellSnapshot2 r : readings) {
            if (r.rsrp != Integer.MAX_VALUE) {
                good.add(r);
            }
        }
        // A group is created only when a sample is added to it, so every list here is non-empty
        // and CollectionsKt.maxOrThrow below always has input.
        Map<CellKey2, List<CellSnapshot2>> groups = new LinkedHashMap<>();
        for (CellSnapshot2 r : good) {
            // The key's second field receives band, and is printed as key.band below.
            CellKey2 key = new CellKey2(r.earfcn, r.band);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<>());
            }
            List<CellSnapshot2> list = groups.get(key);
            if (list != null) {
                list.add(r);
            }
        }
        stringBuilder.append("SITE PARAMETER SHEET  —  BrabeVik\n");
        // Stamps the time the sheet is generated, formatted with TextFormats.isoFormat, not a time
        // taken from the readings.
        stringBuilder.append(TextFormats.isoFormat.format(new Date()));
        stringBuilder.append("\n");
        stringBuilder.append(StringsKt.repeat("\u2500", 40));
        stringBuilder.append("\n\n");
        // Groups are printed in the order KeyComparator(5) gives, not in the LinkedHashMap's
        // first-seen order.
        List<Map.Entry<CellKey2, List<CellSnapshot2>>> entries = CollectionsKt.sortedWith(groups.entrySet(), new KeyComparator(5));
        for (Map.Entry<CellKey2, List<CellSnapshot2>> entry : entries) {
            CellKey2 key = entry.getKey();
            List<CellSnapshot2> cells = entry.getValue();
            List<Integer> pcis = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cells, 10));
            for (CellSnapshot2 c : cells) {
                pcis.add(Integer.valueOf(c.pci));
            }
            // Sorting before distinct yields an ascending list without repeats: PCIs [12, 7, 12]
            // print as "7, 12".
            List uniquePci = CollectionsKt.distinct(CollectionsKt.sorted(pcis));
            List<Integer> rsrps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cells, 10));
            for (CellSnapshot2 obj : cells) {
                rsrps.add(Integer.valueOf(obj.rsrp));
            }
            int strongestRsrp = ((Number) CollectionsKt.maxOrThrow(rsrps)).intValue();
            // Mean of the group's RSRPs rounded to the nearest integer, with ties rounded upward:
            // -90 and -95 average -92.5, which prints as -92.
            int avgRsrp = MathKt.roundToInt(CollectionsKt.averageOfInt(rsrps));
            List<Double> lats = new ArrayList<>();
            for (CellSnapshot2 cell : cells) {
                Double lat = cell.lat;
                if (lat != null) {
                    lats.add(lat);
                }
            }
            List<Double> lons = new ArrayList<>();
            for (CellSnapshot2 cell : cells) {
                Double lon = cell.lon;
                if (lon != null) {
                    lons.add(lon);
                }
            }
            // NaN marks a group with no coordinates, and the check further down then skips the
            // approximate-centre line. Latitude and longitude are averaged over separate lists, so
            // a sample with only one of them counts toward that one alone.
            double avgLat = !lats.isEmpty() ? CollectionsKt.averageOfDouble(lats) : Double.NaN;
            double avgLon = !lons.isEmpty() ? CollectionsKt.averageOfDouble(lons) : Double.NaN;
            stringBuilder.append("EARFCN " + key.earfcn + "  Band " + key.band + "  (" + cells.size() + " samples)");
            stringBuilder.append("\n");
            // A limit of -1 means every PCI is joined; the "..." truncation text is never used.
            stringBuilder.append("  PCIs served    : ".concat(CollectionsKt.joinToString(uniquePci, ", ", "", "", -1, "...", null)));
            stringBuilder.append("\n");
            stringBuilder.append("  Best RSRP      : " + strongestRsrp + " dBm");
            stringBuilder.append("\n");
            ViewUtilsKt.appendGroupAndTail("  Average RSRP   : ", avgRsrp, " dBm", stringBuilder, "\n");
            if (!Double.isNaN(avgLat)) {
                stringBuilder.append("  Approx centre  : " + TextFormats.formatCoord(avgLat) + ", " + TextFormats.formatCoord(avgLon));
                stringBuilder.append("\n");
            }
            stringBuilder.append("\n  → Atoll: Site > Transmitter > Cell\n");
            stringBuilder.append("    - DL carrier freq : " + key.earfcn);
            stringBuilder.append("\n");
            stringBuilder.append("    - Band            : " + key.band);
            stringBuilder.append("\n");
            Integer[] tddBands = new Integer[]{Integer.valueOf(40), Integer.valueOf(41), Integer.valueOf(42), Integer.valueOf(43)};
            // Bands 40 to 43 are labelled TDD; every other band number, including unknown ones, is
            // labelled FDD.
            stringBuilder.append("    - Duplexing       : " + (ArraysKt.asList(tddBands).contains(Integer.valueOf(key.band)) ? "TDD" : "FDD"));
            stringBuilder.append("\n");
            stringBuilder.append(StringsKt.repeat("\u2500", 40));
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Writes sections A to E in a fixed order: the broadcast ladder, the best level seen per
     * EARFCN, the findings, static planning inputs with per-carrier priority lines, and recent
     * steering events. Sections that need ladder data print a placeholder or are left out when
     * ReselectionLadder.hasData() is false, and section E appears only when steering events exist.
     */
    public static final String generateMismatchReport(List<CellSnapshot2> readings) {
        final StringBuilder stringBuilder = new StringBuilder("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  NetMon \u2192 Atoll ACP  Mismatch Report\n");
        stringBuilder.append("  " + ViewUtilsKt.formatNow(TextFormats.isoFormat));
        stringBuilder.append("\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\nA.  BROADCAST RESELECTION LADDER (from SIB3/SIB5)\n");
        if (!ReselectionLadder.hasData()) {
            stringBuilder.append("    [!] No ladder read yet. Run the signalling capture first.\n");
        } else {
            stringBuilder.append("    Serving : " + ReselectionLadder.servingEarfcn + "  priority " + ReselectionLadder.servingPriority);
            stringBuilder.append("\n");
            // The give-up line is printed only when threshServingLow is non-negative and
            // threshServingHigh is non-zero.
            if (ReselectionLadder.threshServingLow >= 0 && ReselectionLadder.threshServingHigh != 0) {
                ViewUtilsKt.appendGroupAndTail("    Gives up serving below ", ReselectionLadder.giveUpThreshold(), " dBm", stringBuilder, "\n");
            }
            stringBuilder.append("\n");
            List<LadderEntry> snap = CollectionsKt.sortedWith(ReselectionLadder.carriers, new KeyComparator(2));
            for (final LadderEntry carrier : snap) {
                // A priority above serving is labelled HIGHER with its takeOverLevel. A negative
                // priority, or one not below serving (so equal here), is labelled "equal".
                // Anything else is lower and shows threshLow + qRxLevMin: threshLow 6 with
                // qRxLevMin -120 prints "above -114 dBm".
                String rel2 = carrier.priority > ReselectionLadder.servingPriority ? ViewUtilsKt.concatStringIntString(ReselectionLadder.takeOverLevel(carrier), "HIGHER → pulls away above ", " dBm") : ((carrier.priority < 0 || carrier.priority >= ReselectionLadder.servingPriority) ? "equal" : ViewUtilsKt.concatMixedFive("lower  → usable only below ", ReselectionLadder.giveUpThreshold(), " dBm serv & above ", carrier.threshLow + carrier.qRxLevMin, " dBm"));
                stringBuilder.append("    " + carrier.earfcn + "  p" + carrier.priority + "  " + rel2);
                stringBuilder.append("\n");
            }
        }
        stringBuilder.append("\n");
        // The count in the heading is every reading supplied, including readings with no serving
        // RSRP.
        ViewUtilsKt.appendGroupAndTail("B.  MEASURED SIGNAL LANDSCAPE (last ", readings.size(), " samples)", stringBuilder, "\n");
        if (readings.isEmpty()) {
            stringBuilder.append("    [!] No readings supplied.\n");
        } else {
            // Despite its name, this map keeps the best level per EARFCN taken from both serving
            // readings and neighbour entries.
            final Map<Integer, Integer> servingRsrp = new HashMap<>();
            for (CellSnapshot2 raw : readings) {
                if (raw.rsrp != Integer.MAX_VALUE) {
                    Integer num = Integer.valueOf(raw.earfcn);
                    // The -140 floor means any stored level is at least -140: a lone reading of
                    // -145 is recorded as -140.
                    int orDefault = servingRsrp.getOrDefault(num, -140);
                    servingRsrp.put(num, Integer.valueOf(Math.max(orDefault, raw.rsrp)));
                }
                // Neighbour triples are read as (first, EARFCN, level); only the second and third
                // values are used. Neighbours are counted even when the serving RSRP is missing.
                for (Object neighbour : raw.neighbours) {
                    Triple<?, ?, ?> n = (Triple<?, ?, ?>) neighbour;
                    Integer num2 = Integer.valueOf(((Number) n.getSecond()).intValue());
                    int orDefault2 = servingRsrp.getOrDefault(num2, -140);
                    servingRsrp.put(num2, Integer.valueOf(Math.max(orDefault2, ((Number) n.getThird()).intValue())));
                }
            }
            List<Map.Entry<Integer, Integer>> sortedWith = CollectionsKt.sortedWith(servingRsrp.entrySet(), new KeyComparator(3));
            for (Map.Entry<Integer, Integer> entry : sortedWith) {
                Integer earfcn = entry.getKey();
                Integer best = entry.getValue();
                String bandOf = RrcMessageText.bandName(earfcn);
                stringBuilder.append("    " + earfcn + "  (" + bandOf + ")  best RSRP " + best + " dBm");
                stringBuilder.append("\n");
            }
        }
        stringBuilder.append("\nC.  MISMATCH ANALYSIS\n");
        List<String> findings = new ArrayList<>();
        // Findings need both ladder data and readings; without either, section C reports no
        // mismatch.
        if (ReselectionLadder.hasData() && !readings.isEmpty()) {
            List<CellSnapshot2> servingRs = new ArrayList<>();
            for (CellSnapshot2 r : readings) {
                if (r.rsrp != Integer.MAX_VALUE) {
                    servingRs.add(r);
                }
            }
            List<Integer> rsrps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(servingRs, 10));
            for (CellSnapshot2 r2 : servingRs) {
                rsrps.add(Integer.valueOf(r2.rsrp));
            }
            double mean = CollectionsKt.averageOfInt(rsrps);
            // averageOfInt returns NaN for an empty list, so the mean is null when every reading
            // lacks a serving RSRP. Both later checks inside the block depend on that mean.
            Integer servingRsrpMean = Double.isNaN(mean) ? null : Integer.valueOf(MathKt.roundToInt(mean));
            List<LadderEntry> higher = new ArrayList<>();
            for (Object element : ReselectionLadder.carriers) {
                LadderEntry entry = (LadderEntry) element;
                if (entry.priority > ReselectionLadder.servingPriority) {
                    higher.add(entry);
                }
            }
            // Each higher-priority carrier is checked against the strongest neighbour level
            // measured on its EARFCN across all readings. Example: takeOverLevel -110 with a best
            // neighbour of -104 is flagged, because -104 >= -110.
            for (LadderEntry carrier : higher) {
                List<Integer> measured = new ArrayList<>();
                for (CellSnapshot2 r3 : readings) {
                    List<Triple<?, ?, ?>> matching = new ArrayList<>();
                    for (Object element2 : r3.neighbours) {
                        Triple<?, ?, ?> n = (Triple<?, ?, ?>) element2;
                        if (((Number) n.getSecond()).intValue() == (int) carrier.earfcn) {
                            matching.add(n);
                        }
                    }
                    List<Integer> levels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(matching, 10));
                    for (Triple<?, ?, ?> nbMax : matching) {
                        levels.add(Integer.valueOf(((Number) nbMax.getThird()).intValue()));
                    }
                    CollectionsKt.addAll(measured, levels);
                }
                // Null means the carrier was never heard as a neighbour, and no finding is raised
                // for it.
                Integer maxOrNull = (Integer) CollectionsKt.maxOrNull(measured);
                if (maxOrNull != null) {
                    int threshold = ReselectionLadder.takeOverLevel(carrier);
                    if (maxOrNull.intValue() >= threshold) {
                        findings.add("[!] EARFCN " + carrier.earfcn + " (p" + carrier.priority + ") measures " + maxOrNull + " dBm ≥ threshold " + threshold + " dBm — should have reselected but did NOT. Check if SIB5 is correct on this cell.");
                    }
                }
            }
            if (servingRsrpMean != null) {
                List<LadderEntry> lowerButStronger = new ArrayList<>();
                for (Object element : ReselectionLadder.carriers) {
                    LadderEntry element3 = (LadderEntry) element;
                    if (element3.priority >= 0 && element3.priority < ReselectionLadder.servingPriority && !readings.isEmpty()) {
                        for (CellSnapshot2 r4 : readings) {
                            // A lower-priority carrier is flagged when any reading served on its
                            // EARFCN beats the overall serving mean by more than 10 dB. With a
                            // mean of -100, a reading of -88 passes, because -88 > -90.
                            if (r4.earfcn == (int) element3.earfcn && r4.rsrp != Integer.MAX_VALUE && r4.rsrp > servingRsrpMean.intValue() + 10) {
                                lowerButStronger.add(element3);
                                // The break stops the scan after the first qualifying reading, so
                                // each carrier entry is added at most once.
                                break;
                            }
                        }
                    }
                }
                for (LadderEntry carrier2 : lowerButStronger) {
                    findings.add("[!] EARFCN " + carrier2.earfcn + " is a LOWER priority (p" + carrier2.priority + ") than serving (p" + ReselectionLadder.servingPriority + ") but measures significantly stronger. Network is intentionally keeping UE on weaker cell by broadcast ladder.");
                }
                List<LadderEntry> higher2 = new ArrayList<>();
                for (Object element : ReselectionLadder.carriers) {
                    LadderEntry element4 = (LadderEntry) element;
                    if (element4.priority > ReselectionLadder.servingPriority) {
                        higher2.add(element4);
                    }
                }
                for (LadderEntry carrier3 : higher2) {
                    // Gap between a higher carrier's take-over level and the serving give-up
                    // level. -108 against -114 gives 6, which is flagged; a gap of 10, 0 or less
                    // is not.
                    int hystersis = ReselectionLadder.takeOverLevel(carrier3) - ReselectionLadder.giveUpThreshold();
                    if (1 <= hystersis && hystersis < 9) {
                        findings.add("[i] EARFCN " + carrier3.earfcn + ": gap between take-threshold (" + ReselectionLadder.takeOverLevel(carrier3) + " dBm) and return-threshold (" + ReselectionLadder.giveUpThreshold() + " dBm) = " + hystersis + " dB — very small. UE may ping-pong if signal fluctuates.");
                    }
                }
            }
        }
        if (findings.isEmpty()) {
            stringBuilder.append("    No mismatch detected with current data.\n");
        } else {
            // Findings are numbered from 1 in the order they were added: missed reselections
            // first, then stronger lower-priority carriers, then small gaps.
            int i = 0;
            for (String p : findings) {
                stringBuilder.append("    " + (i + 1) + ". " + p);
                stringBuilder.append("\n");
                i++;
            }
        }
        stringBuilder.append("\nD.  ATOLL ACP STARTING PARAMETERS\n");
        stringBuilder.append("    Use these as inputs when setting up the ACP run in Atoll:\n\n");
        stringBuilder.append("    Coverage objective   : RSRP ≥ −105 dBm on serving cell\n");
        stringBuilder.append("    Quality objective    : SINR ≥ 0 dB over 80% of area\n");
        stringBuilder.append("    Overlap limit        : ≤ 3 servers at any point\n");
        stringBuilder.append("    Adjustable params    : Azimuth (±30°), E-tilt (±4°),\n");
        stringBuilder.append("                           TX power (±3 dB), antenna height (±5 m)\n");
        stringBuilder.append("\n");
        // The per-carrier lines come in KeyComparator(4) order and echo each carrier's current
        // priority and threshHigh unchanged.
        if (ReselectionLadder.hasData()) {
            stringBuilder.append("    SIB5 PRIORITY SUGGESTION (to match Atoll ACP result):\n");
            List<LadderEntry> sortedCarriers = CollectionsKt.sortedWith(ReselectionLadder.carriers, new KeyComparator(4));
            for (LadderEntry lc : sortedCarriers) {
                final String bandOf2 = RrcMessageText.bandName((int) lc.earfcn);
                stringBuilder.append("      " + lc.earfcn + " (" + bandOf2 + ") → keep at p" + lc.priority + "  |  threshX-High " + lc.threshHigh + " dB");
                stringBuilder.append("\n");
            }
            stringBuilder.append("\n    After running ACP in Atoll, compare the resulting coverage maps\n");
            stringBuilder.append("    with these measured values. If ACP finds a different best-server\n");
            stringBuilder.append("    assignment than SIB5 produces, raise a network optimisation ticket.\n");
        }
        stringBuilder.append("\n");
        ArrayList steering = ReselectionLadder.steeringList;
        List<String> steeringCopy;
        // The copy is made while holding the list's own monitor. Counting and iterating then work
        // on the copy, so the list is not held locked while the report is built.
        synchronized (steering) {
            steeringCopy = new ArrayList<String>(steering);
        }
        if (!steeringCopy.isEmpty()) {
            ViewUtilsKt.appendGroupAndTail("E.  PER-UE STEERING EVENTS (last ", steeringCopy.size(), ")", stringBuilder, "\n");
            // The heading shows the total number of events, but only the last 8 are listed.
            for (Object steerEvt : CollectionsKt.takeLast(steeringCopy, 8)) {
                stringBuilder.append("    • " + (String) steerEvt);
                stringBuilder.append("\n");
            }
            stringBuilder.append("\n");
        }
        // The closing banner goes to ViewUtilsKt.buildChecked together with the builder, and its
        // result is the returned report.
        return ViewUtilsKt.buildChecked(stringBuilder,
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n  End of report  |  NetMon  |  \u00a9 2026 JANE DOE. All rights reserved.\n\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n",
                "toString(...)");
    }
}
