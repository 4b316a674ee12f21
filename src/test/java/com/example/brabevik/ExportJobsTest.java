package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Jobs 39-45: the exports of the Export menu, reached from the main menu behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    /** A short drive in the recorder's format: four readings, a cell change, a note and a speed test. */
    static final String RECORDING = MainActivity.CSV_HEADER + "\n"
            + "2026-12-16 10:00:00,59.910000,10.750000,5,4G,LTE,242,01,4100,27439873,123,1300,3,-85,-9,15,,,,\n"
            + "2026-12-16 10:00:05,59.910500,10.750000,5,4G,LTE,242,01,4100,27439873,123,1300,3,-95,-11,8,,,,\n"
            + "2026-12-16 10:00:10,59.911000,10.750000,5,4G,LTE,242,01,4100,27439873,123,1300,3,-105,-14,2,,,,\n"
            + "2026-12-16 10:00:12,59.911000,10.750000,5,,,,,,,,,,,,,,,,Cell change: pci=123 arfcn=1300 -> pci=124 arfcn=1300\n"
            + "2026-12-16 10:00:15,59.911500,10.750000,5,4G,LTE,242,01,4100,27439874,124,1300,3,-90,-10,12,,,,\n"
            + "2026-12-16 10:00:17,59.911500,10.750000,5,,,,,,,,,,,,,,,,NOTE: bridge\n"
            + "2026-12-16 10:00:20,59.912000,10.750000,5,,,,,,,,,,,,,,42.50,11.20,Speed test\n";

    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        act = AppHarness.start();
    }

    // ---- how a person gets there ----

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static void click(Activity act, String text) {
        View b = find(act.getWindow().getDecorView(), text);
        assertNotNull("no button " + text, b);
        assertTrue(b.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item whose label starts with the text in the list dialog shown last. */
    static void choose(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog for " + label, d);
        ListView list = d.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (String.valueOf(a.getItem(i)).startsWith(label)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in the menu");
    }

    /** Opens the main menu, then the given item of it, then the item of the submenu. */
    static void menu(Activity act, String item, String sub) {
        click(act, "\u2630");
        choose(item);
        choose(sub);
    }

    static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Hands the picked file to the picker the app just started, as the document picker returns it. */
    static void pick(Activity act, File... files) {
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        Intent data = new Intent();
        data.setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            android.content.ClipData clip = android.content.ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new android.content.ClipData.Item(Uri.fromFile(files[i])));
            }
            data.setClipData(clip);
        }
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the recording on the map (Recordings & reports, Open a recording). */
    static void openRecording(Activity act) throws Exception {
        menu(act, "Recordings & reports", "Open a recording (CSV) on the map");
        pick(act, file("brabevik_20261216_100000.csv", RECORDING));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("brabevik_20261216_100000.csv"));
    }

    /** Records the drive (AppHarness.recordDrive), opens that recording on the map and returns it. */
    static Uri openRecordedDrive(MainActivity act) throws Exception {
        Uri rec = AppHarness.recordDrive(act);
        menu(act, "Recordings & reports", "Open a recording (CSV) on the map");
        AnalysisJobsTest.pick(act, rec);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" rows"));
        return rec;
    }

    /** The file the last "Saved: Downloads/BrabeVik/<name>" toast names, read back from the media store. */
    static String saved(String prefix) throws Exception {
        String toast = ShadowToast.getTextOfLatestToast();
        assertNotNull(toast);
        assertTrue(toast, toast.startsWith("Saved: Downloads/BrabeVik/" + prefix));
        return read(toast.substring("Saved: Downloads/BrabeVik/".length()));
    }

    /** The text of the newest MediaStore download with that display name. */
    static String read(String name) throws Exception {
        java.util.List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        for (int i = inserts.size() - 1; i >= 0; i--) {
            if (name.equals(inserts.get(i).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                assertEquals("Download/BrabeVik", inserts.get(i).getContentValues()
                        .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                return read(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(i + 1)));
            }
        }
        throw new AssertionError("no download named " + name);
    }

    /** The text behind a content URI. */
    static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- the jobs ----

    @Test
    public void job39Kml2dTrackAndMarks() throws Exception {
        openRecording(act);
        menu(act, "Export", "KML 2D: coloured track + marks (opened recording)");
        String kml = saved("brabevik_");
        assertTrue(kml, kml.contains("<LineString>"));
        assertTrue(kml, kml.contains("10.75,59.9105"));
        assertTrue(kml, kml.contains("bridge"));
    }
    @Test
    public void job40Kml3dSignalWall() throws Exception {
        openRecording(act);
        menu(act, "Export", "KML 3D: wall height = signal (opened recording)");
        String kml = saved("brabevik_");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("_3d.kml"));
        assertTrue(kml, kml.contains("<extrude>1</extrude><altitudeMode>relativeToGround</altitudeMode>"));
        assertTrue(kml, kml.contains("<PolyStyle>"));
    }

    @Test
    public void job41EventsKmlOneFolderPerKind() throws Exception {
        menu(act, "Export", "Events KML: one folder per kind");
        assertEquals("Nothing to export.", ShadowToast.getTextOfLatestToast());
        openRecording(act);
        menu(act, "Export", "Events KML: one folder per kind (opened recording)");
        String kml = saved("brabevik_events_");
        assertTrue(kml, kml.contains("<Folder><name>Handovers (intra-freq) (1)</name>"));
        assertTrue(kml, kml.contains("<Folder><name>Notes and indoor points (1)</name>"));
        assertTrue(kml, kml.contains("<Folder><name>Speed tests (1)</name>"));
        // A drive the app records: its live track is 4G, and its cell changes 123 -> 126 -> 200 are marks once opened.
        menu(act, "Recordings & reports", "Close the opened recording");
        Uri rec = openRecordedDrive(act);
        java.util.List<app.brabevik.TrackPoint> track = app.brabevik.CellMonitor.getInstance(act).cellRecords;
        assertTrue(track.size() >= 12);
        for (app.brabevik.TrackPoint p : track) assertEquals(4, p.gen);
        String csv = read(rec);
        assertTrue(csv, csv.contains("Cell change: [LTE pci=123 arfcn=1300] -> [LTE pci=126 arfcn=1300]"));
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (app.brabevik.MapMark e : app.brabevik.CellMonitor.getInstance(act).getPlacemarks()) if (e.type == 0) labels.add(e.label);
        assertEquals(java.util.Arrays.asList("123\u2192126", "126\u2192200"), labels);
        menu(act, "Export", "Events KML: one folder per kind (opened recording)");
        kml = saved("brabevik_events_");
        assertTrue(kml, kml.contains("<Folder><name>Handovers (intra-freq) (2)</name>"));
    }

    @Test
    public void job42GeoJson() throws Exception {
        openRecordedDrive(act);
        menu(act, "Export", "GeoJSON (opened recording)");
        String json = saved("brabevik_");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".json"));
        org.json.JSONArray features = new org.json.JSONObject(json).getJSONArray("features");
        assertTrue(json, features.length() >= 12);
        org.json.JSONObject first = features.getJSONObject(0);
        assertEquals(10.7522, first.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0), 1e-9);
        assertEquals(-85, first.getJSONObject("properties").getInt("rsrp"));
        int marks = 0;
        for (int i = 0; i < features.length(); i++) {
            org.json.JSONObject properties = features.getJSONObject(i).getJSONObject("properties");
            if (properties.getString("kind").equals("mark")) marks++;
            else assertEquals(json, 4, properties.getInt("gen"));
        }
        assertEquals(json, 2, marks);
    }

    @Test
    public void job43TrackCsv() throws Exception {
        openRecordedDrive(act);
        menu(act, "Export", "Track CSV: lat / lon / signal (opened recording)");
        String csv = saved("brabevik_track_");
        String[] lines = csv.split("\n");
        assertEquals("time,lat,lon,alt_m,pci,rsrp,rsrq,sinr,gen,band", lines[0]);
        assertTrue(csv, lines.length >= 13 && lines[1].endsWith(",10.752200,,123,-85,-10,12,4,3"));
        for (int i = 1; i < lines.length; i++) assertTrue(lines[i], lines[i].matches(".*,4,(3|20)"));
    }

    @Test
    public void job44AtollDriveTestCsv() throws Exception {
        // The names of the columns it looks for (rsrp, acc_m, rsrq, earfcn, pci, ...) are blank
        // in the code, so no recording has its RSRP column and the job refuses every file.
        menu(act, "Export", "Atoll drive-test CSV");
        pick(act, file("brabevik_20261216_100000.csv", RECORDING));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Atoll drive-test CSV") != null);
        View msg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(msg, "This file is not a BrabeVik recording with GPS."));
    }

    @Test
    public void job45CellsCsvOpenCellIdStyle() throws Exception {
        menu(act, "Export", "Cells CSV, OpenCellID style");
        pick(act, file("a.csv", RECORDING), file("b.csv", MainActivity.CSV_HEADER + "\n"
                + "2026-12-16 11:00:00,59.913000,10.750000,5,4G,LTE,242,01,4100,27439874,124,1300,3,-80,-9,15,,,,\n"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved"));
        String csv = saved("brabevik_cells_");
        String[] lines = csv.split("\\n");
        assertEquals("radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal", lines[0]);
        assertEquals(3, lines.length);
        // range (largest distance from the centre), samples, averageSignal
        assertTrue(lines[1], lines[1].startsWith("LTE,242,01,4100,27439873,,10.750000,59.910500,55,3,1,"));
        assertTrue(lines[1], lines[1].endsWith(",-95.0"));
        assertTrue(lines[2], lines[2].startsWith("LTE,242,01,4100,27439874,,10.750000,59.912250,83,2,1,"));
        assertTrue(lines[2], lines[2].endsWith(",-85.0"));
    }
}
