/*
 * Builds a multi-sheet .xlsx report from one recorded drive log and saves it to the shared
 * Downloads collection, returning a status message. invoke parses csvText and returns a fixed
 * message when parsing yields null. Otherwise it computes KPI summary, handover, worst-area, Mod3
 * marker, per-cell, event and track rows and adds each set as a sheet of one ResultPresenter
 * workbook. The Handovers, Worst areas, Mod3 and A3, Cells and Events sheets are skipped when
 * their data is empty, and the first three also when their analysis throws. The workbook bytes are
 * then written through MediaStore under a file name derived from recordingName.
 */
package app.brabevik;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import xlsx.ResultPresenter;

/** Task: build a full-drive Excel report and save it. Returns the save status text. */
public final class ReportExporter extends Lambda<Object> implements Function0<Object> {
    /**
     * Used twice: as the session name passed to the log parser and as the source of the output
     * file name.
     */
    public final String recordingName;
    public final String csvText;
    /**
     * KPI targets; each KPI row compares a summary value against one of these and prints the
     * target as ">= n" or "<= n".
     */
    public final KpiThresholds t;
    /**
     * Only client, project and engineer are read, each cast to String and shown only when not
     * blank.
     */
    public final ProjectInfo meta;
    /**
     * Passed unchanged to the worst-area analysis; nothing else here reads it.
     */
    public final List<Site> sites;
    /**
     * Supplies the content resolver used to insert the file, write it and, on a write failure,
     * delete it.
     */
    public final Context app;

    public ReportExporter(String recordingName, String csvText, KpiThresholds t, ProjectInfo meta,
                   List<Site> sites, Context app) {
        // Arity 0 matches Function0: invoke takes no arguments and reads every input from the
        // fields.
        super(0);
        this.recordingName = recordingName;
        this.csvText = csvText;
        this.t = t;
        this.meta = meta;
        this.sites = sites;
        this.app = app;
    }

    @Override
    public Object invoke() {
        // A null result means the text is not a recognised recording; that case returns the fixed
        // message and builds no workbook.
        DriveTestReport r = CellAnalysis2.parseLog(this.recordingName, this.csvText);
        String byteString;
        if (r == null) {
            byteString = "This file is not a BrabeVik recording.";
        } else {
            KpiThresholds t = this.t;
            SimpleDateFormat timestampFormat = ReportUtil.timestampFormat;
            ResultPresenter workbook = new ResultPresenter(4);
            // The summary is computed once and feeds every KPI and statistics row below.
            KpiSummary kpiSummary = CellAnalysis2.summarize(r, t);

            ArrayList<List<?>> summaryRows = new ArrayList<>();
            summaryRows.add(Arrays.asList(new String[]{"Item", "Value", "Target", "Status"}));
            // Each summary row has four cells (Item, Value, Target, Status); rows with no target
            // or status pad with null so the columns stay aligned.
            summaryRows.add(Arrays.asList(new Object[]{"Recording", r.sessionId, null, null}));
            // Optional metadata rows appear only for non-blank values, so the row count of the
            // Summary sheet varies.
            if (!isBlank((String) meta.client)) {
                summaryRows.add(Arrays.asList(new String[]{"Client", (String) meta.client, null, null}));
            }
            if (!isBlank((String) meta.project)) {
                summaryRows.add(Arrays.asList(new String[]{"Project / area", (String) meta.project, null, null}));
            }
            if (!isBlank((String) meta.engineer)) {
                summaryRows.add(Arrays.asList(new String[]{"Engineer", (String) meta.engineer, null, null}));
            }
            summaryRows.add(Arrays.asList(new Object[]{"Start", timestampFormat.format(new Date(r.startMs)), null, null}));
            // Worked example: durationS 754 gives 12.566 minutes, and roundToTenth gives
            // Math.round(125.66) = 126, shown as 12.6.
            summaryRows.add(Arrays.asList(new Object[]{"Duration (min)", ReportUtil.roundToTenth(r.durationS / 60.0), null, null}));
            summaryRows.add(Arrays.asList(new Object[]{"Distance (km)", ReportUtil.roundToTenth(r.getDistanceMeters() / 1000), null, null}));
            summaryRows.add(Arrays.asList(new Object[]{"Readings", r.getReadings().size(), null, null}));
            summaryRows.add(Arrays.asList(new Object[]{"MCC/MNC", r.mccMnc, null, null}));
            // An all-null row leaves a blank line between the recording facts and the KPI block.
            summaryRows.add(Arrays.asList((Void) null, (Void) null, (Void) null, (Void) null));
            ReportUtil.addKpiRow(summaryRows,
                    ViewUtilsKt.concatStringIntString(t.getRsrpDbm(), "RSRP >= ", " dBm (%)"),
                    ReportUtil.roundToTenth(kpiSummary.rsrpPct),
                    ViewUtilsKt.concatStringInt(">= ", t.getRsrpPct()),
                    kpiSummary.rsrpPct >= (double) t.getRsrpPct());
            // With no SINR samples, both the value and the verdict are null, so addKpiRow writes a
            // blank value and a "-" status instead of judging a percentage built from zero
            // samples.
            ReportUtil.addKpiRow(summaryRows,
                    ViewUtilsKt.concatStringIntString(t.getSinrDb(), "SINR >= ", " dB (%)"),
                    kpiSummary.sinrSamples == 0 ? null : ReportUtil.roundToTenth(kpiSummary.sinrPct),
                    ViewUtilsKt.concatStringInt(">= ", t.getSinrPct()),
                    kpiSummary.sinrSamples == 0 ? null : kpiSummary.sinrPct >= (double) t.getSinrPct());
            ReportUtil.addKpiRow(summaryRows,
                    "Handovers per minute",
                    ReportUtil.roundToTenth(kpiSummary.handoversPerMin),
                    ViewUtilsKt.concatStringInt("<= ", t.getHandoversPerMin()),
                    kpiSummary.handoversPerMin <= (double) t.getHandoversPerMin());
            // Ping-pong share has no base without handovers, so zero handovers gives a blank value
            // and "-".
            ReportUtil.addKpiRow(summaryRows,
                    "Ping-pong share (%)",
                    kpiSummary.handovers == 0 ? null : ReportUtil.roundToTenth(kpiSummary.pingPongShare),
                    ViewUtilsKt.concatStringInt("<= ", t.getPingPongPct()),
                    kpiSummary.handovers == 0 ? null : kpiSummary.pingPongShare <= (double) t.getPingPongPct());
            // Outages are shown as the raw count and pass only at exactly zero.
            ReportUtil.addKpiRow(summaryRows,
                    "Service outages",
                    kpiSummary.outages,
                    "0",
                    kpiSummary.outages == 0);
            // roundToTenth maps a NaN average to null and the NaN check maps the verdict to null,
            // so a drive with no ping results shows a blank value and "-".
            ReportUtil.addKpiRow(summaryRows,
                    "Ping average (ms)",
                    ReportUtil.roundToTenth(kpiSummary.pingAvgMs),
                    ViewUtilsKt.concatStringInt("<= ", t.getPingMs()),
                    Double.isNaN(kpiSummary.pingAvgMs) ? null : kpiSummary.pingAvgMs <= (double) t.getPingMs());
            summaryRows.add(Arrays.asList((Void) null, (Void) null, (Void) null, (Void) null));
            summaryRows.add(Arrays.asList("RSRP mean (dBm)", ReportUtil.roundToTenth(kpiSummary.rsrpMean), null, null));
            summaryRows.add(Arrays.asList("RSRP 5th percentile (dBm)", kpiSummary.rsrpP5, null, null));
            summaryRows.add(Arrays.asList("RSRP below -110 (%)", ReportUtil.roundToTenth(kpiSummary.rsrpWeakPct), null, null));
            summaryRows.add(Arrays.asList("Download average (Mbps)", ReportUtil.roundToTenth(kpiSummary.dlMbps), null, null));
            summaryRows.add(Arrays.asList("Upload average (Mbps)", ReportUtil.roundToTenth(kpiSummary.ulMbps), null, null));
            // The widths list has one entry per column: four here, matching the four-cell rows.
            ResultPresenter.addSheet(workbook, "Summary", Arrays.asList(34, 30, 14, 10), summaryRows);

            // Handover details; skipped when nothing was detected.
            List<BandInfo> hos;
            // Any exception from the handover analysis is swallowed and only drops the Handovers
            // sheet, so the rest of the report still saves.
            try {
                // Only the first element of the analysis result is used, and it is cast to a list
                // of BandInfo.
                hos = (List<BandInfo>) CellAnalysis2.analyzeHandovers(r).getFirst();
            } catch (Exception e) {
                hos = null;
            }
            if (hos != null && !hos.isEmpty()) {
                ArrayList<List<?>> handoverRows = new ArrayList<>();
                handoverRows.add(Arrays.asList(
                        "Time", "From PCI", "From EARFCN", "To PCI", "To EARFCN",
                        "Verdict", "Inter-freq", "Margin dB", "Delay s", "Wrong-cell candidate",
                        "Latitude", "Longitude"));
                // Each row fills the twelve header columns in order: time, PCIs and EARFCNs from
                // getTechnology(), then verdict, inter-frequency flag, margin, delay rounded to a
                // tenth, candidate text and position.
                for (BandInfo ho : hos) {
                    handoverRows.add(Arrays.asList(
                            timestampFormat.format(new Date(ho.getTechnology().getTimeMs())),
                            ho.getTechnology().getFromPci(), ho.getTechnology().getFromEarfcn(),
                            ho.getTechnology().getToPci(), ho.getTechnology().getToEarfcn(),
                            ho.getBandName(),
                            ho.flag ? "yes" : "no",
                            ho.number,
                            ReportUtil.roundToTenth(ho.value),
                            ho.text,
                            ho.getTechnology().getLat(), ho.getTechnology().getLon()));
                }
                ResultPresenter.addSheet(workbook, "Handovers",
                        Arrays.asList(20, 10, 12, 10, 12, 12, 10, 10, 9, 20, 12, 12), handoverRows);
            }

            // Worst areas with what to try; skipped when empty.
            List<WorstArea> areas;
            // As with handovers, a thrown exception here only skips the Worst areas sheet.
            try {
                areas = CoverageProblemFinder.analyzeWorstAreas(r, sites);
            } catch (Exception e) {
                areas = null;
            }
            if (areas != null && !areas.isEmpty()) {
                ArrayList<List<?>> areaRows = new ArrayList<>();
                areaRows.add(Arrays.asList(
                        "Rank", "Problem", "Length (m)", "Latitude", "Longitude",
                        "RSRP avg", "RSRP worst", "SINR avg", "Serving PCI", "Competing PCI",
                        "What to try"));
                // Rank starts at 1 and follows the order the analysis returns.
                int rankCount = 0;
                for (WorstArea area : areas) {
                    // Length is squareCount times 50, so 3 squares give 150. A negative serving
                    // PCI leaves its cell blank, and competing PCIs are joined with ", ".
                    areaRows.add(Arrays.asList(Integer.valueOf(++rankCount),
                            CoverageProblemFinder.getCauseName(area.getKind()), Integer.valueOf(area.squareCount * 50),
                            area.lat, area.lon,
                            ReportUtil.roundToTenth(area.avgRsrp), area.worstRsrp,
                            ReportUtil.roundToTenth(area.meanSinr),
                            area.getServingPci() >= 0 ? Integer.valueOf(area.getServingPci()) : null,
                            TextUtils.join(", ", area.getCompetingPcis()),
                            CoverageProblemFinder.getAdvice(area.getKind())));
                }
                ResultPresenter.addSheet(workbook, "Worst areas",
                        Arrays.asList(6, 24, 11, 12, 12, 10, 11, 10, 11, 16, 90), areaRows);
            }

            // Mod3 and A3 markers with a plain action per marker; skipped when empty.
            ReportResult mod3;
            try {
                // A failure here leaves mod3 null, and the Mod3 and A3 sheet is skipped.
                mod3 = Mod3Report.buildReportKeepingState(r);
            } catch (Exception e) {
                mod3 = null;
            }
            Collection<TimedNote> markers;
            // markers is assigned inside the condition, and only after mod3 is known to be
            // non-null.
            if (mod3 != null && !(markers = mod3.places).isEmpty()) {
                ArrayList<List<?>> modRows = new ArrayList<>();
                modRows.add(Arrays.asList("Type", "Time", "Latitude", "Longitude", "Event", "What to try"));
                // Sorting a copy leaves the collection from places untouched.
                List<TimedNote> sortedMarkers = new ArrayList<>(markers);
                // Rows follow the comparator order, not the order in which places yields them.
                Collections.sort(sortedMarkers, new KeyComparator(22));
                for (TimedNote n : sortedMarkers) {
                    // count must be a valid index into letters, or this throws. A time of 0 or
                    // less leaves the Time cell blank.
                    modRows.add(Arrays.asList(Mod3Report.letters[(int) n.count],
                            n.timeMillis > 0 ? timestampFormat.format(new Date(n.timeMillis)) : null,
                            n.lat, n.lon, n.title, n.detail));
                }
                ResultPresenter.addSheet(workbook, "Mod3 and A3", Arrays.asList(8, 20, 12, 12, 50, 100), modRows);
            }

            // Cells: LTE/NR readings grouped by PCI/EARFCN/band with RSRP and SINR statistics.
            LinkedHashMap<String, Bucket> linkedHashMap = new LinkedHashMap<>();
            for (CellSnapshot2 reading : (List<CellSnapshot2>) r.getReadings()) {
                // Only LTE and NR readings are grouped; readings from other technologies add
                // nothing to the Cells sheet.
                if (Objects.equals(reading.tech, "LTE") || Objects.equals(reading.tech, "NR")) {
                    // The key joins pci, earfcn and band with "/", for example 101/6300/20; it is
                    // split and parsed back into three integers when the rows are written.
                    String key = reading.pci + "/" + reading.earfcn + "/" + reading.band;
                    Object obj = linkedHashMap.get(key);
                    if (obj == null) {
                        obj = new Bucket();
                        linkedHashMap.put(key, (Bucket) obj);
                    }
                    Bucket bucket = (Bucket) obj;
                    // count grows for every grouped reading, even when its RSRP or SINR is
                    // rejected below, so Samples and Share count readings, not valid measurements.
                    bucket.count++;
                    int i = reading.rsrp;
                    // RSRP enters the min/max/average list only when it is not the
                    // Integer.MAX_VALUE sentinel and is above -200; for example, -95 is kept and
                    // -200 is dropped.
                    if (i != Integer.MAX_VALUE && i > -200) {
                        bucket.samples.add(Integer.valueOf(i));
                    }
                    int i2 = reading.sinr;
                    // SINR is summed only when it lies strictly between -50 and 60 and is not the
                    // sentinel; total and hits give the average later.
                    if (i2 != Integer.MAX_VALUE && i2 > -50 && i2 < 60) {
                        bucket.total += (double) i2;
                        bucket.hits++;
                    }
                }
            }
            if (!linkedHashMap.isEmpty()) {
                ArrayList<List<?>> cellRows = new ArrayList<>();
                cellRows.add(Arrays.asList("PCI", "EARFCN", "Band", "Samples", "Share %",
                        "RSRP avg", "RSRP min", "RSRP max", "SINR avg"));
                int totalSamples = 0;
                for (Bucket bucket : linkedHashMap.values()) {
                    totalSamples += bucket.count;
                }
                // Clamped so the share division below cannot divide by zero.
                if (totalSamples < 1) {
                    totalSamples = 1;
                }
                List<Map.Entry<String, Bucket>> sortedCells = new ArrayList<>(linkedHashMap.entrySet());
                Collections.sort(sortedCells, new KeyComparator(23));
                for (Map.Entry<String, Bucket> entry : sortedCells) {
                    Bucket value = entry.getValue();
                    // With limit -1, trailing empty pieces are kept, so a key built above always
                    // yields three parts.
                    String[] parts = entry.getKey().split("/", -1);
                    // Each part was formatted from an int, so parsing it back succeeds for every
                    // key built above, including negative values such as -1.
                    Integer pci = Integer.valueOf(parts[0]);
                    Integer earfcn = Integer.valueOf(parts[1]);
                    Integer band = Integer.valueOf(parts[2]);
                    Integer samples = value.count;
                    // Worked example: a cell with 30 of 120 grouped readings gives 100*30/120 =
                    // 25.0.
                    Double share = ReportUtil.roundToTenth(100.0 * value.count / totalSamples);
                    ArrayList<Integer> rsrpsSamples = value.samples;
                    // An empty RSRP list leaves the average, min and max blank; Collections.min
                    // and max would throw NoSuchElementException on it.
                    Double rsrpAvg = rsrpsSamples.isEmpty() ? null : ReportUtil.roundToTenth(average(rsrpsSamples));
                    Integer rsrpMin = rsrpsSamples.isEmpty() ? null : Collections.min(rsrpsSamples);
                    Integer rsrpMax = rsrpsSamples.isEmpty() ? null : Collections.max(rsrpsSamples);
                    // The SINR average is total divided by hits, and it is blank when no SINR
                    // passed the range check.
                    Double sinrAvg = value.hits == 0 ? null : ReportUtil.roundToTenth(value.total / value.hits);
                    cellRows.add(Arrays.asList(pci, earfcn, band, samples, share, rsrpAvg, rsrpMin, rsrpMax, sinrAvg));
                }
                ResultPresenter.addSheet(workbook, "Cells", Arrays.asList(8, 10, 8, 10, 9, 10, 10, 10, 10), cellRows);
            }

            // Events recorded during the drive.
            List<Record> events = r.servingCells;
            if (!events.isEmpty()) {
                ArrayList<List<?>> eventRows = new ArrayList<>();
                eventRows.add(Arrays.asList("Time", "Event", "Latitude", "Longitude"));
                // Each Record becomes one row holding its time, its csv text as the event
                // description, and its position.
                for (Record event : events) {
                    eventRows.add(Arrays.asList(timestampFormat.format(new Date(event.time)),
                            event.csv, event.lat, event.lon));
                }
                ResultPresenter.addSheet(workbook, "Events", Arrays.asList(20, 100, 12, 12), eventRows);
            }

            // Track: every reading with position, cell, signal and download speed.
            ArrayList<List<?>> trackRows = new ArrayList<>();
            // Columns map in order to band, pci, earfcn, rsrp, rsrq, sinr and
            // rxMbps. Keep the header, the row and the widths aligned.
            trackRows.add(Arrays.asList("Time", "Latitude", "Longitude", "Network", "Tech",
                    "Band", "PCI", "EARFCN", "RSRP", "RSRQ", "SINR", "Download Mbps"));
            // Unlike the other optional sheets, Track is always added; with no readings it holds
            // only the header row.
            for (CellSnapshot2 s : (List<CellSnapshot2>) r.getReadings()) {
                // toNullableInt turns each Integer.MAX_VALUE sentinel into a blank cell, and
                // rxMbps is rounded to a tenth, with NaN becoming blank.
                trackRows.add(Arrays.asList(timestampFormat.format(new Date(s.timestamp)),
                        s.getLat(), s.getLon(), s.net, s.tech,
                        ReportUtil.toNullableInt(s.band), ReportUtil.toNullableInt(s.pci),
                        ReportUtil.toNullableInt(s.earfcn), ReportUtil.toNullableInt(s.rsrp),
                        ReportUtil.toNullableInt(s.rsrq), ReportUtil.toNullableInt(s.sinr),
                        ReportUtil.roundToTenth(s.rxMbps)));
            }
            ResultPresenter.addSheet(workbook, "Track",
                    Arrays.asList(20, 12, 12, 12, 8, 8, 8, 10, 8, 8, 8, 14), trackRows);

            // The workbook is serialised once, after every sheet has been added, so any sheet
            // added after this line would not be in the saved bytes.
            byte[] bytes = workbook.toBytes();
            // Worked example: "logs/drive-north.csv" gives "drive-north.csv", then "drive-north",
            // then "north" (the text after the first '-'), trimmed. Each step keeps its input when
            // the delimiter is absent.
            String baseName = StringsKt.substringAfterLast(this.recordingName, '/', this.recordingName);
            baseName = StringsKt.substringBeforeLast(baseName, '.', baseName);
            String sanitizeForFilename = StringsKt.trim(StringsKt.substringAfter(baseName, '-', baseName)).toString();
            // A blank derived name falls back to "brabevik_report.xlsx".
            String fileName = "brabevik_" + (isBlank(sanitizeForFilename) ? "report" : sanitizeForFilename) + ".xlsx";
            Context app = this.app;
            Uri savedUri = null;
            ContentValues contentValues = new ContentValues();
            // These keys are the MediaStore column names for display name, MIME type and relative
            // path, which place the file in a subfolder of the public Downloads directory.
            contentValues.put("_display_name", fileName);
            contentValues.put("mime_type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/BrabeVik");
            // insert returns null when the provider cannot create the entry; savedUri then stays
            // null and the failure message is returned.
            Uri uri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                try {
                    OutputStream openOutputStream = app.getContentResolver().openOutputStream(uri);
                    if (openOutputStream != null) {
                        // try-with-resources closes the stream even when write throws, and does so
                        // before the catch below runs.
                        try (OutputStream out = openOutputStream) {
                            out.write(bytes);
                        }
                    }
                } catch (IOException e) {
                    // A write failure removes the entry and escapes invoke as an unchecked throw,
                    // so no status text is returned.
                    app.getContentResolver().delete(uri, null, null);
                    // rethrow never returns; the throw keyword here only tells the compiler that
                    // this path ends.
                    throw rethrow(e);
                }
                savedUri = uri;
            }
            // The status text names the seven sheet titles as one fixed string.
            byteString =
                    savedUri == null ? "Could not save the Excel file." : ViewUtilsKt.concatThree("Excel report saved: Downloads/BrabeVik/", fileName,
                            "\n\nSheets: Summary (KPI pass/fail), Handovers, Worst areas, Mod3 and A3, Cells, Events, Track.");
        }
        return byteString;
    }

    /** True when the text is null, empty or only whitespace. */
    private static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Testing isSpaceChar as well catches Unicode space separators such as the no-break
            // space U+00A0, which isWhitespace does not count, so a name made only of U+00A0
            // counts as blank.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    /** Arithmetic mean of the values; NaN for an empty list. */
    private static double average(List<Integer> values) {
        // Values are summed as a double, so adding many ints cannot overflow an int total.
        double sum = 0.0;
        int count = 0;
        for (Integer value : values) {
            sum += value;
            count++;
        }
        // invoke tests isEmpty before calling this, so the NaN branch is not reached from there.
        return count == 0 ? Double.NaN : sum / count;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased, so this cast is unchecked at runtime and the original checked
        // exception propagates unchanged. At the call site T is inferred as RuntimeException, so
        // no throws clause is needed.
        throw (T) thrown;
    }
}
