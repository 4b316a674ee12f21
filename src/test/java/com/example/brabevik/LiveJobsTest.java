package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.brabevik.CellMonitor;
import app.brabevik.MapMark;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Issue 9: live monitoring and recording on the fed cell. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /** The English UI (the app's default is Arabic). */
    @Before
    public void english() {
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
    }

    /** Job 2: START REC, a few polls, STOP REC; the recording holds the fed cell under its own header. */
    @Test
    public void recordTripWritesTheFedCellUnderItsHeader() throws Exception {
        MainActivity act = AppHarness.start();
        AppHarness.findByText(act.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(5);
        CellMonitor m = CellMonitor.getInstance(act);
        Uri uri = m.uri;
        assertNotNull(uri);
        TextView rec = (TextView) AppHarness.findByText(act.getWindow().getDecorView(), "STOP REC");
        assertNotNull(rec);
        rec.performClick();
        AppHarness.idle(1);
        assertEquals("START REC", rec.getText().toString());
        String text;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] lines = text.split("\n");
        assertEquals(MainActivity.CSV_HEADER, lines[0]);
        java.util.List<String> header = java.util.Arrays.asList(lines[0].split(",", -1));
        int cells = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split(",", -1);
            assertEquals(lines[i], header.size(), row.length);
            if (row[header.indexOf("pci")].equals(String.valueOf(AppHarness.PCI))) {
                cells++;
                assertEquals(lines[i], String.valueOf(AppHarness.EARFCN), row[header.indexOf("arfcn")]);
                assertEquals(lines[i], String.valueOf(AppHarness.RSRP), row[header.indexOf("rsrp")]);
                assertEquals(lines[i], "242", row[header.indexOf("mcc")]);
                assertTrue(lines[i], row[header.indexOf("lat")].startsWith("59.91"));
            }
        }
        assertTrue(text, cells >= 2);
    }

    /** Job 4: the Note button, a typed note, OK: a note mark at the fix; a blank note adds none. */
    @Test
    public void addNoteMarksTheMapAtTheFix() throws Exception {
        MainActivity act = AppHarness.start();
        CellMonitor m = CellMonitor.getInstance(act);
        assertEquals(0, note(act, "   "));
        assertEquals(1, note(act, "bridge"));
        MapMark mark = null;
        for (MapMark e : m.events) if (e.type == 3) mark = e;
        assertNotNull(mark);
        assertEquals("bridge", mark.label);
        assertEquals(59.9139, mark.lat, 1e-6);
    }

    /** Adds a note through the dialog; the count of note marks afterwards. */
    private static int note(MainActivity act, String text) {
        AppHarness.findByText(act.getWindow().getDecorView(), "Note").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        int n = 0;
        for (MapMark e : CellMonitor.getInstance(act).events) if (e.type == 3) n++;
        return n;
    }

    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Job 5: Metric steps the big figure from RSRP to RSRQ on the LTE cell. */
    @Test
    public void metricButtonCyclesTheShownMetric() throws Exception {
        MainActivity act = AppHarness.start();
        CellMonitor m = CellMonitor.getInstance(act);
        assertEquals(app.brabevik.Metric.RSRP, m.listener);
        AppHarness.findByText(act.getWindow().getDecorView(), "Metric").performClick();
        AppHarness.idle(1);
        assertEquals(app.brabevik.Metric.RSRQ, m.listener);
    }

    /** Job 6: Alerts flips the alert switch and its preference. */
    @Test
    public void alertsButtonTogglesAlerts() throws Exception {
        MainActivity act = AppHarness.start();
        CellMonitor m = CellMonitor.getInstance(act);
        boolean before = m.enabled3;
        AppHarness.findByText(act.getWindow().getDecorView(), "Alerts").performClick();
        AppHarness.idle(1);
        assertEquals(!before, m.enabled3);
        assertEquals(!before, act.getSharedPreferences("brabevik", 0).getBoolean("alerts", before));
    }

    /** Job 10: Clear, confirmed, removes the marks. */
    @Test
    public void clearRemovesTheMarks() throws Exception {
        MainActivity act = AppHarness.start();
        assertEquals(1, note(act, "bridge"));
        AppHarness.findByText(act.getWindow().getDecorView(), "Clear").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        assertEquals(0, CellMonitor.getInstance(act).events.size());
    }

    /** Job 12: "Show the map" shows the map; "Live" goes back. */
    @Test
    public void showTheMapAndBack() throws Exception {
        MainActivity act = AppHarness.start();
        AppHarness.findByText(act.getWindow().getDecorView(), "Show the map").performClick();
        AppHarness.idle(1);
        assertTrue(act.mapView.isShown());
        AppHarness.findByText(act.getWindow().getDecorView(), "Live").performClick();
        AppHarness.idle(1);
        assertTrue(!act.mapView.isShown());
    }

    /** Job 139: while recording, MonitorService is in the foreground with the row count; its Stop action ends the recording. */
    @Test
    public void monitorServiceShowsRowsAndStops() throws Exception {
        MainActivity act = AppHarness.start();
        AppHarness.findByText(act.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(3);
        CellMonitor m = CellMonitor.getInstance(act);
        android.content.Intent started = org.robolectric.Shadows.shadowOf(act).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        org.robolectric.android.controller.ServiceController<MonitorService> sc =
                org.robolectric.Robolectric.buildService(MonitorService.class, started).create().startCommand(0, 1);
        android.app.Notification n = org.robolectric.Shadows.shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull(n);
        String text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
        assertEquals("Rows: " + m.rowCount + "  |  " + m.carrier, text);
        assertTrue(text, m.rowCount >= 2);
        assertEquals("Stop", n.actions[0].title.toString());
        sc.withIntent(new android.content.Intent(act, MonitorService.class).setAction("com.example.brabevik.STOP")).startCommand(0, 2);
        assertTrue(org.robolectric.Shadows.shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        AppHarness.idle(1);
        assertEquals(false, m.countConflicts);
        assertNotNull(AppHarness.findByText(act.getWindow().getDecorView(), "START REC"));
    }

    /** Job 142: the drive moves from PCI 123 to a weak PCI 124: the change is logged (events.log too) and marked on the map. */
    @Test
    public void cellChangeIsDetectedLoggedAndMarked() throws Exception {
        MainActivity act = AppHarness.start();
        CellMonitor m = CellMonitor.getInstance(act);
        int marks = m.events.size();
        serve(124, -118);
        AppHarness.idle(5);
        String log = m.eventLog.toString();
        assertTrue(log, log.contains("123") && log.contains("124"));
        assertTrue(m.events.size() > marks);
        String file = new String(java.nio.file.Files.readAllBytes(new java.io.File(act.getFilesDir(), "events.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file, file.contains("124"));
    }

    /** The phone now serves this LTE cell (same carrier as the harness's). */
    private static void serve(int pci, int rsrp) {
        android.telephony.TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class);
        android.telephony.CellInfo cell = org.robolectric.shadows.CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(org.robolectric.shadows.CellIdentityLteBuilder.newBuilder().setMcc("242").setMnc("01")
                        .setCi(0x1A2B301 + pci - AppHarness.PCI).setPci(pci).setTac(4100).setEarfcn(AppHarness.EARFCN)
                        .setBands(new int[]{3}).setBandwidth(20000).build())
                .setCellSignalStrength(org.robolectric.shadows.CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp)
                        .setRsrq(-15).setRssnr(-3).setRssi(-80).build())
                .build();
        java.util.List<android.telephony.CellInfo> cells = java.util.Collections.singletonList(cell);
        org.robolectric.Shadows.shadowOf(tm).setAllCellInfo(cells);
        org.robolectric.Shadows.shadowOf(tm).setCallbackCellInfos(cells);
    }

    /** Job 143: the saved session (a note) comes back on the next start while under 12 h old; an older one does not. */
    @Test
    public void sessionIsRestoredOnlyWhenYoung() throws Exception {
        MainActivity act = AppHarness.start();
        assertEquals(1, note(act, "bridge"));
        java.io.File file = new java.io.File(act.getFilesDir(), "session.txt");
        AppHarness.idle(61);
        // The save runs off the main thread: wait until the note is in the file, not only the file.
        for (int i = 0; i < 50 && !(file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("bridge")); i++) Thread.sleep(100);
        byte[] saved = java.nio.file.Files.readAllBytes(file.toPath());

        act = AppHarness.start();
        MapMark mark = null;
        for (MapMark e : CellMonitor.getInstance(act).events) if (e.type == 3) mark = e;
        assertNotNull(mark);
        assertEquals("bridge", mark.label);

        java.nio.file.Files.write(file.toPath(), saved);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L));
        act = AppHarness.start();
        for (MapMark e : CellMonitor.getInstance(act).events) assertTrue(e.label, e.type != 3);
    }

    /** Job 7: Test tools, "Voice announcements: OFF" switches voice on; it says so once the speech engine has started. */
    @Test
    public void voiceAnnouncementsTurnOnAndSpeak() throws Exception {
        MainActivity act = AppHarness.start();
        ExportJobsTest.menu(act, "Test tools", "Voice announcements: OFF");
        AppHarness.idle(1);
        CellMonitor m = CellMonitor.getInstance(act);
        assertTrue(m.cellsReady);
        assertTrue(act.getSharedPreferences("brabevik", 0).getBoolean("voice", false));
        // The speech engine finishes starting.
        org.robolectric.shadows.ShadowTextToSpeech tts =
                org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals("Voice on", tts.getLastSpokenText());
    }

    /** Job 8: Test tools, "Indoor mode: OFF" turns indoor mode on and explains it. */
    @Test
    public void indoorModeTurnsOn() throws Exception {
        MainActivity act = AppHarness.start();
        ExportJobsTest.menu(act, "Test tools", "Indoor mode: OFF");
        AppHarness.idle(1);
        assertTrue(CellMonitor.getInstance(act).autoStart);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 11: the sheet handle hides the metric rows and shows them again. */
    @Test
    public void sheetHandleTogglesTheSheetSize() throws Exception {
        MainActivity act = AppHarness.start();
        android.view.View root = act.getWindow().getDecorView();
        assertNotNull(AppHarness.findByText(root, "Band"));
        AppHarness.findByText(root, "\u2550\u2550\u2550").performClick();
        assertEquals(null, AppHarness.findByText(root, "Band"));
        AppHarness.findByText(root, "\u2550\u2550\u2550").performClick();
        assertNotNull(AppHarness.findByText(root, "Band"));
    }

    /** Job 9: an opened recording replays: play moves through its readings, pause stops, reset goes back to the start. */
    @Test
    public void replayPlaysPausesAndResets() throws Exception {
        MainActivity act = AppHarness.start();
        ExportJobsTest.openRecording(act);
        CellMonitor m = CellMonitor.getInstance(act);
        assertTrue(m.cellSamples.size() >= 2);
        act.selectTab(1);
        AppHarness.idle(1);
        android.view.View root = act.getWindow().getDecorView();
        AppHarness.findByText(root, "\u25b6").performClick();
        assertTrue(act.isPlaying);
        AppHarness.idle(2);
        assertTrue(m.selectedIndex > 0);
        AppHarness.findByText(root, "\u23f8").performClick();
        assertTrue(!act.isPlaying);
        AppHarness.findByText(root, "\u23ee").performClick();
        assertEquals(0, m.selectedIndex);
    }

    /** Job 3: after the map was moved away, the follow button centres it on the fix again. */
    @Test
    public void followButtonCentresOnTheFix() throws Exception {
        MainActivity act = AppHarness.start();
        act.selectTab(1);
        AppHarness.idle(1);
        // The person panned the map away (the touch listener clears following).
        act.autoRecordPending = false;
        act.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(60.5, 11.5));
        AppHarness.findByText(act.getWindow().getDecorView(), "\u25ce").performClick();
        AppHarness.idle(1);
        assertTrue(act.autoRecordPending);
        assertEquals(59.9139, act.mapView.getMapCenter().getLatitude(), 1e-3);
        assertEquals(10.7522, act.mapView.getMapCenter().getLongitude(), 1e-3);
    }
}
