/*
 * A zero-argument Kotlin function object that runs one of four jobs chosen by mode and keeps its
 * inputs in three untyped slots whose meaning depends on that mode. Mode 0 turns recorded CSV text
 * into a drive-test CSV export and saves it through the activity's CellMonitor. Mode 1 sends a
 * cell-lock request to a root shell and stores a successful lock in preferences. Mode 2 searches
 * azimuth, tilt and power for one cell over copies of the enabled sites and passes the best result
 * back through a Ref. Any other mode logs a dial and reports it, and each case returns display
 * text or Unit.
 */
package app.brabevik;

import android.content.Context;

import com.example.brabevik.MainActivity;


import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class BackgroundTask2 extends Lambda implements Function0 {
    /**
     * Selects the case run by invoke; the three Object slots below are cast differently per case,
     * so a constructor and the mode it sets must agree.
     */
    public final int mode;
    public final Object context;
    public final Object argument;
    public final Object payload;

    /**
     * General constructor: index becomes the mode, so the caller decides how obj and result are
     * read; mode 1 casts both to Integer (EARFCN, PCI), and mode 2 casts obj to CellInfo2 and
     * result to Ref.ObjectRef.
     */
    public BackgroundTask2(MainActivity mainActivity, Object obj, Serializable result, int index) {
        super(0);
        this.mode = index;
        this.context = mainActivity;
        this.argument = obj;
        this.payload = result;
    }

    /**
     * Export job (mode 0): text is the CSV content to convert, and result is the source file name
     * from which the output name is derived.
     */
    public BackgroundTask2(String text, MainActivity mainActivity, String result) {
        super(0);
        this.mode = 0;
        this.argument = text;
        this.context = mainActivity;
        this.payload = result;
    }

    /**
     * Dial job (mode 3): the slots are filled crosswise, payload holding the monitor and context
     * the handler, which invoke later casts to Function1 to send the status line.
     */
    public BackgroundTask2(CellMonitor cellMonitor, String number, MessageHandler handler) {
        super(0);
        this.mode = 3;
        this.payload = cellMonitor;
        this.argument = number;
        this.context = handler;
    }

    @Override
    public final Object invoke() {
        // Only the optimisation case assigns this; every other case leaves it null.
        SpeedResult speedResult = null;
        switch (this.mode) {
            case 0: {
                String text = (String) this.argument;
                Intrinsics.checkNotNullParameter(text, "text");
                // parseCsvRecords yields rows as lists of cell strings with the header first, so
                // fewer than two rows means there is no data and no export.
                ArrayList parsedRows = CellAnalysis2.parseCsvRecords(text);
                Pair atollCsv;
                if (parsedRows.size() < 2) {
                    atollCsv = null;
                } else {
                    Iterable headerCells = (Iterable) parsedRows.get(0);
                    // Header names are trimmed and lower-cased with Locale.US so lookups ignore
                    // case and surrounding spaces and are not affected by the device locale, e.g.
                    // ' Lat ' becomes 'lat'.
                    ArrayList header = new ArrayList(CollectionsKt.collectionSizeOrDefault(headerCells, 10));
                    Iterator it = headerCells.iterator();
                    while (it.hasNext()) {
                        String cell = (String) it.next();
                        String trimmed = StringsKt.trim(cell).toString();
                        Locale locale = Locale.US;
                        Intrinsics.checkNotNullExpressionValue(locale, "");
                        String lowerCase = trimmed.toLowerCase(locale);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        header.add(lowerCase);
                    }
                    int timeCol = header.indexOf("time");
                    int latCol = header.indexOf("lat");
                    int lonCol = header.indexOf("lon");
                    int rsrpCol = header.indexOf("");
                    int eventCol = header.indexOf("event");
                    // Only timeCol, latCol, lonCol and rsrpCol are required; the optional indexes
                    // below are not checked and are read only through TextFormats.safeItem.
                    if (timeCol < 0 || latCol < 0 || lonCol < 0 || rsrpCol < 0) {
                        atollCsv = null;
                    } else {
                        int accuracyCol = header.indexOf("");
                        int rsrqCol = header.indexOf("");
                        int sinrCol = header.indexOf("sinr");
                        int bandCol = header.indexOf("band");
                        int earfcnCol = header.indexOf("");
                        int pciCol = header.indexOf("");
                        int tacCol = header.indexOf("");
                        int ciCol = header.indexOf("");
                        int enbCol = header.indexOf("");
                        int sectorCol = header.indexOf("sector");
                        int taCol = header.indexOf("");
                        int rxCol = header.indexOf("");
                        int dlCol = header.indexOf("");
                        int ulCol = header.indexOf("");
                        int pingCol = header.indexOf("ping_ms");
                        int neighborsCol = header.indexOf("neighbors");
                        int techCol = header.indexOf("tech");
                        // The output starts with comment lines holding the creation time and an
                        // import hint, followed by a fixed 27-column header; every data row must
                        // keep that column order.
                        StringBuilder sb = new StringBuilder();
                        String formatNow = ViewUtilsKt.formatNow(TextFormats.isoFormat);
                        sb.append("# BrabeVik Atoll DT Export (from a recording)\n# Created : " + formatNow + "\n");
                        sb.append("# Import via Atoll > Data > Import Drive Test, Generic CSV, map columns by name.\n#\nTime,Longitude,Latitude,RSRP,RSRQ,SINR,Band,EARFCN,PCI,TAC,CI,eNB,Sector,TA_m,Rx_Mbps,Speed_DL_Mbps,Speed_UL_Mbps,Ping_ms,Neighbor_PCI_1,Neighbor_EARFCN_1,Neighbor_RSRP_1,Neighbor_PCI_2,Neighbor_EARFCN_2,Neighbor_RSRP_2,Neighbor_PCI_3,Neighbor_EARFCN_3,Neighbor_RSRP_3\n");
                        int size = parsedRows.size();
                        // Counts rows actually written; it becomes the first value of the result
                        // pair and a zero means nothing was exported.
                        int count = 0;
                        // Starts at 1 to skip the header row.
                        for (int i = 1; i < size; i++) {
                            List row = (List) parsedRows.get(i);
                            // rows carrying an event are skipped
                            if (eventCol < 0 || TextFormats.safeItem(row, eventCol).length() <= 0) {
                                // A row is kept only when lat, lon and RSRP parse as numbers, the
                                // accuracy is missing, unparsable or at most 30, and the tech cell
                                // is not NONE; any failed test drops the row silently.
                                Double lat = StringsKt.toDoubleOrNull(TextFormats.safeItem(row, latCol));
                                if (lat != null) {
                                    double latValue = lat.doubleValue();
                                    Double lon = StringsKt.toDoubleOrNull(TextFormats.safeItem(row, lonCol));
                                    if (lon != null) {
                                        double lonValue = lon.doubleValue();
                                        Float accuracy = StringsKt.toFloatOrNull(TextFormats.safeItem(row, accuracyCol));
                                        // E.g. an accuracy of 30.0 is kept and 30.5 is dropped.
                                        if (accuracy == null || !(accuracy.floatValue() > 30.0f)) {
                                            Integer rsrp = StringsKt.toIntOrNull(TextFormats.safeItem(row, rsrpCol));
                                            if (rsrp != null) {
                                                int rsrpValue = rsrp.intValue();
                                                if (!Intrinsics.areEqual(TextFormats.safeItem(row, techCol), "NONE")) {
                                                    String pci = TextFormats.safeItem(row, pciCol);
                                                    String earfcn = TextFormats.safeItem(row, earfcnCol);
                                                    // The neighbors cell is split into entries and each
                                                    // entry into parts; only entries with exactly three
                                                    // parts become a Triple, and a part that is not an
                                                    // integer becomes null inside it.
                                                    Iterable neighborEntries = StringsKt.split(TextFormats.safeItem(row, neighborsCol), new char[0], false, 0);
                                                    ArrayList neighbors = new ArrayList();
                                                    Iterator entryIt = neighborEntries.iterator();
                                                    while (entryIt.hasNext()) {
                                                        List parts = StringsKt.split((String) entryIt.next(), new char[0], false, 0);
                                                        Triple triple = parts.size() == 3 ? new Triple(StringsKt.toIntOrNull((String) parts.get(0)), StringsKt.toIntOrNull((String) parts.get(1)), StringsKt.toIntOrNull((String) parts.get(2))) : null;
                                                        if (triple != null) {
                                                            neighbors.add(triple);
                                                        }
                                                    }
                                                    // drop incomplete entries and the serving cell itself
                                                    ArrayList others = new ArrayList();
                                                    Iterator neighborIt = neighbors.iterator();
                                                    while (neighborIt.hasNext()) {
                                                        Object next = neighborIt.next();
                                                        Triple neighbor = (Triple) next;
                                                        // The serving cell is matched on PCI and EARFCN
                                                        // together as text, so a neighbor with the same PCI
                                                        // on another EARFCN stays; a null EARFCN prints as
                                                        // 'null' here and so does not match.
                                                        if (neighbor.getFirst() != null && neighbor.getThird() != null && (!String.valueOf(neighbor.getFirst()).equals(pci) || !String.valueOf(neighbor.getSecond()).equals(earfcn))) {
                                                            others.add(next);
                                                        }
                                                    }
                                                    // Orders the remaining neighbors with
                                                    // KeyComparator(6) and keeps at most the first
                                                    // three.
                                                    List strongest = CollectionsKt.take(CollectionsKt.sortedWith(others, new KeyComparator(6)), 3);
                                                    // Writes the 18 fixed fields in header order: spaces
                                                    // in the time become 'T', longitude comes before
                                                    // latitude, and the band is cut at its first '/',
                                                    // e.g. '3/1800' becomes '3', while a band without
                                                    // '/' is kept whole.
                                                    sb.append(StringsKt.replace(TextFormats.safeItem(row, timeCol), ' ', 'T', false)).append(',').append(TextFormats.formatCoord(lonValue)).append(',').append(TextFormats.formatCoord(latValue)).append(',').append(rsrpValue).append(',').append(TextFormats.safeItem(row, rsrqCol)).append(',').append(TextFormats.safeItem(row, sinrCol)).append(',').append(StringsKt.substringBefore(TextFormats.safeItem(row, bandCol), '/', TextFormats.safeItem(row, bandCol))).append(',').append(earfcn).append(',').append(pci).append(',').append(TextFormats.safeItem(row, tacCol)).append(',').append(TextFormats.safeItem(row, ciCol)).append(',').append(TextFormats.safeItem(row, enbCol)).append(',').append(TextFormats.safeItem(row, sectorCol)).append(',').append(TextFormats.safeItem(row, taCol)).append(',').append(TextFormats.safeItem(row, rxCol)).append(',').append(TextFormats.safeItem(row, dlCol)).append(',').append(TextFormats.safeItem(row, ulCol)).append(',').append(TextFormats.safeItem(row, pingCol));
                                                    // Always writes three neighbor groups of three
                                                    // fields so each row has the same column count; a
                                                    // missing neighbor gives three empty fields and a
                                                    // null EARFCN one empty field.
                                                    for (int n = 0; n < 3; n++) {
                                                        if (n < strongest.size()) {
                                                            sb.append(',').append(((Triple) strongest.get(n)).getFirst()).append(',');
                                                            Object earfcnValue = (Integer) ((Triple) strongest.get(n)).getSecond();
                                                            if (earfcnValue == null) {
                                                                earfcnValue = "";
                                                            }
                                                            sb.append(earfcnValue).append(',').append(((Triple) strongest.get(n)).getThird());
                                                        } else {
                                                            sb.append(",,,");
                                                        }
                                                    }
                                                    sb.append('\n');
                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With no written rows the result is null, which gives the same reply as a
                        // file lacking the required columns.
                        if (count != 0) {
                            atollCsv = new Pair(count, sb.toString());
                        } else {
                            atollCsv = null;
                        }
                    }
                }
                String reply;
                if (atollCsv == null) {
                    reply = "This file is not a BrabeVik recording with GPS.";
                } else {
                    // mon is a late-initialised property; reading it before it is set throws
                    // instead of continuing with null.
                    CellMonitor monitor = ((MainActivity) this.context).mon;
                    if (monitor == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("");
                        throw null;
                    }
                    // The output name keeps what follows the first '-' in the source name, minus a
                    // trailing .csv, between a fixed prefix and .csv, e.g. 'rec-abc.csv' keeps
                    // 'abc'; a name without '-' is used whole.
                    String fileName = ViewUtilsKt.concatThree("atoll_dt_", StringsKt.removeSuffix(StringsKt.substringAfter((String) this.payload, '-', (String) this.payload), ".csv"), ".csv");
                    // A null return from buildExport is reported as a save failure.
                    String savedName = monitor.buildExport(fileName, "text/csv", (String) atollCsv.getSecond());
                    reply = savedName != null
                            ? "Saved " + atollCsv.getFirst() + " rows: Downloads/BrabeVik/" + savedName + "\n\nImport it in Atoll: Data > Import Drive Test, Generic CSV, map the columns by name."
                            : "Could not save the file.";
                }
                return reply;
            }
            case 1: {
                // EARFCN and PCI arrive as Integers boxed by the general constructor.
                int earfcn = (Integer) this.argument;
                int pci = (Integer) this.payload;
                Context context = (MainActivity) this.context;
                Intrinsics.checkNotNullParameter(context, "ctx");
                // Builds the lock request from the diag command, EARFCN and PCI, runs it through
                // BandLocker.runSu with 20000L, and reduces its output text through
                // BandLocker.lastOkAnswer.
                String answer = BandLocker.lastOkAnswer(BandLocker.runSu(BandLocker.diagCommand(context) + " qmi_lte_lock " + earfcn + " " + pci, 20000L).text);
                // Success is decided by a prefix test on the answer; only then is 'earfcn,pci'
                // stored under lock_cell_active in the brabevik preferences, e.g. EARFCN 1300 and
                // PCI 42 store '1300,42'.
                boolean locked = answer.startsWith("");
                if (locked) {
                    context.getSharedPreferences("brabevik", 0).edit().putString("lock_cell_active", earfcn + "," + pci).apply();
                }
                String message = locked ? "LTE cell locked: PCI " + pci + "" + earfcn : "Cell lock refused: " + answer;
                Intrinsics.checkNotNullParameter(message, "text");
                return (locked ? "" : "") + message;
            }
            case 2: {
                CellMonitor monitor = ((MainActivity) this.context).mon;
                if (monitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("");
                    throw null;
                }
                List sites = monitor.sites;
                String key = ((CellInfo2) this.argument).key;
                Intrinsics.checkNotNullParameter(sites, "sites");
                Intrinsics.checkNotNullParameter(key, "key");
                // The search below writes its trial settings into target, which is taken from
                // these copy() results rather than from sites.
                ArrayList enabled = CoverageModel.selectEnabled(sites);
                ArrayList cells = new ArrayList(CollectionsKt.collectionSizeOrDefault(enabled, 10));
                for (CellInfo2 cell : (ArrayList<CellInfo2>) enabled) {
                    cells.add(cell.copy());
                }
                // The first copy whose key equals the chosen cell's key becomes the target; with
                // no match, or no grid bounds, speedResult stays null and the failure text is
                // returned.
                CellInfo2 target = null;
                Iterator cellIt = cells.iterator();
                while (cellIt.hasNext()) {
                    CellInfo2 candidate = (CellInfo2) cellIt.next();
                    if (Intrinsics.areEqual(candidate.key, key)) {
                        target = candidate;
                        break;
                    }
                }
                if (target != null) {
                    Grid grid = CoverageModel.computeGridBounds(cells);
                    if (grid != null) {
                        // Stats for the current settings; their score is the bar every trial must
                        // beat.
                        CoverageStats baseline = CoverageModel.summarize(CoverageModel.computeGrid(grid, cells));
                        double azimuth = target.azimuth;
                        // CellInfo2's power slot holds the downtilt and gain the power offset
                        // (CoverageModel.predictRsrp); tilt is the antenna height.
                        double tilt = target.power;
                        double power = target.gain;
                        // score: coverage up, pilot pollution down, C/I up
                        double bestScore = baseline.covered105 - baseline.pollution * 0.5 + baseline.medianCi * 0.3;
                        List azimuths;
                        // A NaN azimuth is tried only as NaN; otherwise seven azimuths from 30
                        // below to 30 above the current one, in steps of 10.
                        if (Double.isNaN(azimuth)) {
                            azimuths = CollectionsKt.listOf(Double.NaN);
                        } else {
                            Iterable offsets = CollectionsKt.listOf(new Double[]{-30.0, -20.0, -10.0, 0.0, 10.0, 20.0, 30.0});
                            ArrayList shifted = new ArrayList(CollectionsKt.collectionSizeOrDefault(offsets, 10));
                            for (Number offset : (Iterable<Number>) offsets) {
                                shifted.add(Double.valueOf(offset.doubleValue() + azimuth));
                            }
                            azimuths = shifted;
                        }
                        // The antenna is named as it is before the search moves the copy.
                        String cellLabel = target.label();
                        Iterator azimuthIt = azimuths.iterator();
                        double bestAzimuth = azimuth;
                        double bestTilt = tilt;
                        double bestPower = power;
                        CoverageStats best = baseline;
                        // Tries every combination: 7 azimuths x 4 tilt steps x 3 power steps = 84
                        // grid runs, or 12 when the azimuth is NaN.
                        while (azimuthIt.hasNext()) {
                            double candidateAzimuth = ((Number) azimuthIt.next()).doubleValue();
                            for (Number tiltStep : (List<Double>) CollectionsKt.listOf(new Double[]{-2.0, 0.0, 2.0, 4.0})) {
                                double tiltOffset = tiltStep.doubleValue();
                                for (Number powerStep : (List<Double>) CollectionsKt.listOf(new Double[]{-3.0, 0.0, 3.0})) {
                                    double powerOffset = powerStep.doubleValue();
                                    // Azimuths wrap into 0..360, e.g. 350 + 20 = 370 becomes 10
                                    // and -10 becomes 350; tilt is the original plus the step
                                    // clamped to 0..14, and power is the original shifted by -3, 0
                                    // or +3.
                                    target.azimuth = Double.isNaN(candidateAzimuth) ? candidateAzimuth : ((candidateAzimuth + 360.0) % 360.0);
                                    target.power = RangesKt.coerceIn(tilt + tiltOffset, 0.0, 14.0);
                                    target.gain = power + powerOffset;
                                    CoverageStats trial = CoverageModel.summarize(CoverageModel.computeGrid(grid, cells));
                                    double score = trial.covered105 - trial.pollution * 0.5 + trial.medianCi * 0.3;
                                    // A trial wins only if it beats the best score so far by more
                                    // than 0.05, so near ties keep the earlier setting.
                                    if (score > bestScore + 0.05) {
                                        bestAzimuth = target.azimuth;
                                        bestTilt = target.power;
                                        bestPower = target.gain;
                                        best = trial;
                                        bestScore = score;
                                    }
                                }
                            }
                        }
                        String message;
                        // No change is reported when all three best values equal the originals;
                        // NaN azimuths are compared separately because NaN == NaN is false.
                        if ((bestAzimuth == azimuth || Double.isNaN(bestAzimuth) && Double.isNaN(azimuth)) && bestTilt == tilt && bestPower == power) {
                            message = "No change improves the area. This cell is already close to the best setting for the chosen goal (coverage up, pilot pollution down).";
                        } else {
                            // The azimuth line is omitted for a NaN azimuth, and degrees are
                            // truncated for display, e.g. 127.9 shows as 127.
                            String azimuthLine = !Double.isNaN(azimuth) ? ViewUtilsKt.concatMixedFive("  azimuth ", (int) azimuth, " -> ", (int) bestAzimuth, "\n") : "";
                            String tiltBefore = CoverageModel.formatOneDecimal(tilt);
                            String tiltAfter = CoverageModel.formatOneDecimal(bestTilt);
                            String powerDelta = String.format(Locale.US, "", Arrays.copyOf(new Object[]{Double.valueOf(bestPower - power)}, 1));
                            String coveredBefore = CoverageModel.formatOneDecimal(baseline.covered105);
                            String coveredAfter = CoverageModel.formatOneDecimal(best.covered105);
                            String pollutionBefore = CoverageModel.formatOneDecimal(baseline.pollution);
                            String pollutionAfter = CoverageModel.formatOneDecimal(best.pollution);
                            String ciBefore = CoverageModel.formatOneDecimal(baseline.medianCi);
                            String ciAfter = CoverageModel.formatOneDecimal(best.medianCi);
                            StringBuilder builder = ViewUtilsKt.newBuilderStrings("Best setting found for ", cellLabel, ":\n", azimuthLine, "  tilt ");
                            ViewUtilsKt.appendFourStrings(builder, tiltBefore, " -> ", tiltAfter, "");
                            ViewUtilsKt.appendFourStrings(builder, powerDelta, " dB\n\nWhole area:  covered >= -105  ", coveredBefore, "% -> ");
                            ViewUtilsKt.appendFourStrings(builder, coveredAfter, "%\n             pilot pollution  ", pollutionBefore, "% -> ");
                            ViewUtilsKt.appendFourStrings(builder, pollutionAfter, "%\n             median C/I       ", ciBefore, " -> ");
                            message = ViewUtilsKt.appendTwoStrings(builder, ciAfter, "");
                        }
                        // Carries the best azimuth, tilt and power together with the report text.
                        speedResult = new SpeedResult(bestAzimuth, bestTilt, bestPower, message);
                    }
                }
                ((Ref.ObjectRef) this.payload).element = speedResult;
                String text = speedResult != null ? speedResult.text : null;
                if (text == null) {
                    text = CellAnalysis2.arabicUi ? "تعذّر تحسين هذا القطاع." : "Could not optimise this sector.";
                }
                return text;
            }
            // Mode 3 and any unknown mode: logs the dial on the monitor and sends a status line to
            // the handler; no dialing happens here.
            default: {
                String number = (String) this.argument;
                ((CellMonitor) this.payload).logNote("Call test: dialing " + number);
                ((Function1) this.context).invoke("Dialing " + number + "...");
                return Unit.INSTANCE;
            }
        }
    }
}
