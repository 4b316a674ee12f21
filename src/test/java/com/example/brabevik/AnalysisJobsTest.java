package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Jobs 54-69 of the analysis menu, reached as a person does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalysisJobsTest.PdfDocumentShadow.class)
public class AnalysisJobsTest {

    /**
     * Robolectric has no PDF writer (PdfDocument's native part is missing): pages are drawn on a
     * bitmap canvas and writeTo gives a PDF header with the page count.
     */
    @Implements(PdfDocument.class)
    public static class PdfDocumentShadow {
        private final List<PdfDocument.PageInfo> pages = new java.util.ArrayList<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            Constructor<PdfDocument.Page> c = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            c.setAccessible(true);
            return c.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)), info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            pages.add(page.getInfo());
        }

        @Implementation
        protected List<PdfDocument.PageInfo> getPages() {
            return pages;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws java.io.IOException {
            out.write(("%PDF-1.4\n% pages " + pages.size() + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Implementation
        protected void close() {
        }
    }

    /** A drive in the recorder's columns: PCI 123, a cell change to 126 into a weak stretch, then 200 on band 20. */
    static String drive() {
        return drive(true);
    }

    /** The drive; without channels the arfcn column stays empty. */
    static String drive(boolean channels) {
        StringBuilder sb = new StringBuilder(MainActivity.CSV_HEADER).append("\n");
        int pci = 123;
        int arfcn = 1300;
        String band = "3";
        for (int i = 0; i < 60; i++) {
            String t = String.format("2026-12-01 10:%02d:%02d", i / 60, i % 60);
            double lat = 59.9100 + i * 0.0002;
            double lon = 10.7500 + i * 0.0001;
            String pos = String.format(java.util.Locale.US, "%.6f,%.6f,5", lat, lon);
            if (i == 20) {
                sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,,,,,,,,,,,")
                        .append("Cell change: pci=123 arfcn=1300 -> pci=126 arfcn=1300\n");
                sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,,,,,,,,,,,")
                        .append("HO LTE PCI 123->126 margin=3 dB gap=0.4 s\n");
                pci = 126;
            }
            if (i == 40) {
                sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,,,,,,,,,,,")
                        .append("Cell change: pci=126 arfcn=1300 -> pci=200 arfcn=6300\n");
                pci = 200;
                arfcn = 6300;
                band = "20";
            }
            if (i == 30) {
                sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,,,,,,,,,,,Service lost\n");
            }
            if (i == 33) {
                sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,,,,,,,,,,,Service restored after 3 s\n");
            }
            int rsrp = i < 20 ? -80 - i : i < 40 ? -112 - (i % 7) : -90 + (i % 5);
            int sinr = i < 20 ? 15 : i < 40 ? -4 : 10;
            int rsrq = i < 40 && i >= 20 ? -17 : -9;
            int ci = pci == 200 ? 0x1A2B402 : 0x1A2B301 + (pci - 123);
            sb.append(t).append(',').append(pos).append(",LTE,LTE,242,01,4100,").append(ci).append(',').append(pci)
                    .append(',').append(channels ? String.valueOf(arfcn) : "").append(',').append(band).append(',')
                    .append(rsrp).append(',').append(rsrq).append(',').append(sinr).append(",,,,,,\n");
        }
        sb.append("2026-12-01 10:01:00,59.9220,10.7560,5,LTE,LTE,242,01,4100,,,,,,,,,42.5,11.2,Speed test\n");
        return sb.toString();
    }

    @Before
    public void freshInstall() {
        // A fresh install: no monitor of an earlier test (its sites, tracks) is kept.
        app.brabevik.CellMonitor.instance = null;
    }

    static Uri file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    /** Clicks the item whose label starts with prefix, in the newest shown list dialog that has it. */
    static void clickItem(String prefix) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int k = shown.size() - 1; k >= 0; k--) {
            if (!(shown.get(k) instanceof AlertDialog) || !shown.get(k).isShowing()
                    || ((AlertDialog) shown.get(k)).getListView() == null) {
                continue;
            }
            ShadowAlertDialog sd = shadowOf((AlertDialog) shown.get(k));
            CharSequence[] items = sd.getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().startsWith(prefix)) {
                    sd.clickOnItem(i);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        throw new AssertionError("no item " + prefix + " in a shown list");
    }

    /** ☰ -> "Analysis & planning" -> the item whose label starts with prefix. */
    static MainActivity analysis(String prefix) throws Exception {
        // The person has chosen English in the settings (the app starts in Arabic).
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        MainActivity act = AppHarness.start();
        menu(act, "Analysis & planning", prefix);
        return act;
    }

    /** ☰, then the menu items whose labels start with the given texts. */
    static void menu(MainActivity act, String... items) {
        boolean clicked = false;
        for (View v : allViews(act.getWindow().getDecorView())) {
            if (v instanceof Button && "\u2630".contentEquals(((Button) v).getText()) && v.isShown()) {
                clicked = v.performClick();
                break;
            }
        }
        assertTrue("no menu button shown", clicked);
        ShadowLooper.idleMainLooper();
        for (String item : items) clickItem(item);
    }

    static List<View> allViews(View v) {
        List<View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(allViews(g.getChildAt(i)));
            }
        }
        return out;
    }

    /** Hands the picked files to the picker the app opened. */
    static void pick(MainActivity act, Uri... uris) {
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        Intent data = new Intent();
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("files", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data.setClipData(clip);
        }
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    /** Waits (bounded) until a new dialog shows, and gives all its texts. */
    static String waitDialog(Dialog before) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != before && d.isShowing()) {
                return dialogText(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog; toast: " + ShadowToast.getTextOfLatestToast());
    }

    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof AlertDialog) {
            CharSequence title = shadowOf((AlertDialog) d).getTitle();
            CharSequence msg = shadowOf((AlertDialog) d).getMessage();
            if (title != null) sb.append(title).append('\n');
            if (msg != null) sb.append(msg).append('\n');
        }
        for (String t : AppHarness.texts(d.getWindow().getDecorView())) sb.append(t).append('\n');
        return sb.toString();
    }

    /** Waits (bounded) until a toast shows. */
    static String waitToast() throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("no toast");
    }

    @Test
    public void job54KpiScorecard() throws Exception {
        String text = result("KPI scorecard", file("drive.csv", drive()));
        assertTrue(text, text.contains("60 samples, 1.0 min"));
        assertTrue(text, text.contains("Service outages              1 (3s)  0          FAIL"));
        assertTrue(text, text.contains("RESULT: FAIL (3 targets missed)"));
    }

    @Test
    public void job54FileWithNoRows() throws Exception {
        String text = result("KPI scorecard", file("empty.csv", MainActivity.CSV_HEADER + "\n"));
        assertTrue(text, text.contains("not a BrabeVik recording"));
    }

    /** The tower file the app keeps (filesDir/sites.csv, loaded at start): sites with azimuth and PCI. */
    static void towers() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv");
        // The PCI column is read by a name the code does not show; a blank header cell is what it
        // matches (the same cell also gives the channel, so the drive for these jobs has none).
        Files.write(f.toPath(), ("name,lat,lon,azimuth,height,\n"
                + "North,59.9150,10.7540,0,30,123\n"
                + "North,59.9150,10.7540,120,30,124\n"
                + "East,59.9180,10.7600,240,30,126\n"
                + "South,59.9215,10.7530,180,30,200\n").getBytes(StandardCharsets.UTF_8));
    }

    static String result(String item, Uri... files) throws Exception {
        MainActivity act = analysis(item);
        Dialog menu = ShadowDialog.getLatestDialog();
        pick(act, files);
        String text = waitDialog(menu);
        return text;
    }

    /** The item run on the drive the app recorded (AppHarness.recordDrive). */
    static String onRecordedDrive(String item) throws Exception {
        MainActivity act = AppHarness.startEnglish();
        Uri rec = AppHarness.recordDrive(act);
        menu(act, "Analysis & planning", item);
        Dialog menu = ShadowDialog.getLatestDialog();
        pick(act, rec);
        return waitDialog(menu);
    }

    /** Picks two recordings for a comparison item, checks the comparison shown, presses its button and gives the next dialog's texts. */
    static String compared(String item, String button, Uri... files) throws Exception {
        String text = result(item, files);
        assertTrue(text, text.contains("Matched 30 m squares: ") && text.contains("RSRP mean: "));
        Dialog shown = ShadowDialog.getLatestDialog();
        AppHarness.findByText(shown.getWindow().getDecorView(), button).performClick();
        return waitDialog(shown);
    }

    @Test
    public void job55AskNeedsAnAiKey() throws Exception {
        MainActivity act = analysis("Ask a question about a recording");
        assertEquals("Add an AI key first (Report settings).", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(act).getNextStartedActivityForResult());
    }

    @Test
    public void job56BeforeAfterPdf() throws Exception {
        String text = compared("Before / after", "PDF report", file("before.csv", drive()), file("after.csv", drive().replace(",-4,", ",3,")));
        assertTrue(text, text.contains("PDF saved\nDownloads/BrabeVik/brabevik_compare_2"));
        List<android.content.ContentValues> saved = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements()
                .stream().map(st -> st.getContentValues()).collect(java.util.stream.Collectors.toList());
        assertTrue(saved.toString(), saved.toString().contains("brabevik_compare_"));
    }

    @Test
    public void job56NeedsBothRecordings() throws Exception {
        MainActivity act = analysis("Before / after");
        pick(act, file("before.csv", drive()));
        assertEquals("Pick both recordings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job57ProblemFinder() throws Exception {
        MainActivity act = analysis("Problem finder");
        clickItem("50 m");
        Dialog menu = ShadowDialog.getLatestDialog();
        pick(act, file("drive.csv", drive()));
        String text = waitDialog(menu);
        assertTrue(text, text.contains("bins of 50 m"));
        assertTrue(text, text.contains("1. Coverage hole"));
        assertTrue(text, text.contains("serving PCI 126"));
        // The worst areas are on the map's analysis layer.
        assertTrue(app.brabevik.OverlayData.loaded);
        assertTrue(!app.brabevik.OverlayData.rects.isEmpty());
    }

    @Test
    public void job58ModelCheck() throws Exception {
        towers();
        String text = result("Model check", file("drive.csv", drive(false)));
        assertTrue(text, !text.contains("need 40"));
    }

    @Test
    public void job58ModelCheckNeedsTowers() throws Exception {
        MainActivity act = analysis("Model check");
        assertEquals("Import your towers first (with PCIs)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job59WorstCells() throws Exception {
        String text = result("Worst cells", file("drive.csv", drive()));
        assertTrue(text, text.contains("126/1300      20   100%     -115        -4"));
        assertTrue(text, text.contains("Start with PCI 126 on 1300"));
    }

    @Test
    public void job60UplinkLimited() throws Exception {
        // A rooted phone, with the signalling capture set to run with REC.
        AppHarness.rootedPhone();
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putBoolean("sig_rec", true).commit();
        String text = onRecordedDrive("Uplink-limited map");
        assertTrue(text, text.matches("(?s).*Samples with uplink Tx power: [1-9].*"));
    }

    @Test
    public void job61BestBand() throws Exception {
        String text = result("Best-band suggestion", file("drive.csv", drive()));
        assertTrue(text, text.contains("For COVERAGE: 20"));
        assertTrue(text, text.contains("For SPEED: 3"));
        // Without throughput or SINR readings the speed pick still names a band.
        String plain = drive().replaceAll(",-?\\d+,,,,,,\n", ",,,,,,,\n").replaceAll(".*Speed test\n", "");
        text = result("Best-band suggestion", file("plain.csv", plain));
        assertTrue(text, text.contains("For SPEED: 3 \u2014 no throughput or SINR recorded"));
    }

    @Test
    public void job62Anomaly() throws Exception {
        String text = result("Anomaly vs baseline", file("old.csv", drive()), file("new.csv", drive().replace(",-9,10,", ",-9,-6,")));
        assertTrue(text, text.contains("Baseline: old  (1 recording)"));
    }

    @Test
    public void job66TiltAdvisor() throws Exception {
        towers();
        String text = result("Tilt advisor", file("drive.csv", drive(false)));
        assertTrue(text, !text.contains("No sector of the tower file"));
    }

    @Test
    public void job67ReviewUnusualPlaces() throws Exception {
        String text = result("Review unusual places", file("drive.csv", drive()));
        assertTrue(text, text.contains("Unusual place 1 / 2"));
        assertTrue(text, text.contains("PCI 126 · PCI 126 -> 200\nRSRP drop: -116 (usual -101)"));
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(second).contains("Unusual place 2 / 2"));
        second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Review finished", ShadowToast.getTextOfLatestToast());
        java.util.Map<String, ?> verdicts = RuntimeEnvironment.getApplication()
                .getSharedPreferences(app.brabevik.CellAnalysis2.UNUSUAL_PREFS, 0).getAll();
        assertEquals(verdicts.toString(), 2, verdicts.size());
        assertTrue(verdicts.toString(), verdicts.containsValue("real") && verdicts.containsValue("not"));
    }

    @Test
    public void job68HandoverAudit() throws Exception {
        String text = onRecordedDrive("Handover audit");
        assertTrue(text, text.contains("2 cell changes") && text.contains("SAME FREQUENCY: 1 change(s)"));
    }

    @Test
    public void job69Mod3Map() throws Exception {
        String text = onRecordedDrive("Mod 3 + A3 map");
        assertTrue(text, text.contains("Mod 3: PCI 123 vs 126 (f 1300)"));
    }

    /** A raw modem capture (NMRAW1): one 2G cell list record (0x5071) with two cells. */
    static byte[] rawCapture() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.writeBytes("NMRAW1\0\0".getBytes(StandardCharsets.US_ASCII));
        byte[] payload = new byte[25];
        payload[0] = 2;
        // ARFCN 62 (GSM900) at -100.0 dBm (raw 0xF9C0), valid, BSIC 23
        payload[1] = 62; payload[2] = 0; payload[3] = (byte) 0xC0; payload[4] = (byte) 0xF9; payload[5] = 1; payload[6] = 23;
        // ARFCN 700 | band 9 (DCS1800) at -90.0 dBm (raw 0xFA60), valid, BSIC 5
        payload[13] = (byte) (700 & 0xff); payload[14] = (byte) ((700 >> 8) | 0x90); payload[15] = 0x60; payload[16] = (byte) 0xFA;
        payload[17] = 1; payload[18] = 5;
        out.write(0x71); out.write(0x50); out.write(payload.length); out.write(0);
        long t = 1764583200000L;
        for (int k = 0; k < 8; k++) out.write((int) (t >> (8 * k)) & 0xff);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    @Test
    public void job63LegacyFromCapture() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "raw_2G_20261201_100000.bin");
        Files.write(f.toPath(), rawCapture());
        String text = result("2G / 3G from a capture", Uri.fromFile(f));
        assertTrue(text, text.contains("ARFCN 62  n=1  avg -100.0  min -100.0  max -100.0 dBm  BSIC 23"));
        assertTrue(text, text.contains("ARFCN 700  n=1  avg -90.0"));
        assertTrue(text, text.contains("All decoded readings saved: Downloads/BrabeVik/legacy_raw_2G_20261201_100000.bin.csv"));
    }

    /** The app's bundled diag tool, as an install puts it in the native library folder. */
    static void diagTool() throws Exception {
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "lib");
        dir.mkdirs();
        info.nativeLibraryDir = dir.getAbsolutePath();
        new File(dir, "libnmdiag.so").createNewFile();
    }

    @Test
    public void job64SurveyNeedsTheDiagTool() throws Exception {
        analysis("Log-code survey");
        clickItem("3G (WCDMA)");
        String text = waitDialog(null);
        assertTrue(text, text.contains("Log-code survey (3G)"));
        assertTrue(text, text.contains("Signalling tool not available on this phone."));
    }

    @Test
    public void job64SurveyWithTheDiagTool() throws Exception {
        diagTool();
        analysis("Log-code survey");
        clickItem("3G (WCDMA)");
        String text = waitDialog(null);
        assertTrue(text, text.contains("LOG-CODE SURVEY (3G, 75 s, codes 0x4000-0x4FFF)"));
        assertTrue(text, text.contains("The codes the tool reports above are the ones this phone's modem logs on this network."));
        // The tool's own answer is in the report: it opened the 4096 codes of the 3G range.
        assertTrue(text, text.contains("diag open, 4096 log codes"));
    }

    @Test
    public void job65RawCapture() throws Exception {
        diagTool();
        analysis("Raw capture");
        Dialog kinds = ShadowDialog.getLatestDialog();
        // The phone is on LTE: the 4G CQI + Rank codes are the ones its modem logs now.
        clickItem("4G CQI + Rank");
        String text = waitDialog(kinds);
        assertTrue(text, text.contains("RAW CAPTURE (lteCqi, 90 s)"));
        assertTrue(text, !text.contains(" 0 records"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("File: Downloads/BrabeVik/(raw_lteCqi_\\d{8}_\\d{6}\\.bin)").matcher(text);
        assertTrue(text, m.find());
        assertTrue(new File("target/su-state/fs/sdcard/Download/BrabeVik/" + m.group(1)).length() > 0);
    }
}
