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

/** Live monitoring and recording on the fed cell. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /** The English UI (the app's default is Arabic). */
    @Before
    public void english() {
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
    }

    /** Job 2: START REC, a drive over a few fixes, STOP REC; the recording holds the fed cell under its own header and a SUMMARY of that drive. */
    @Test
    public void recordTripWritesTheFedCellUnderItsHeader() throws Exception {
        MainActivity act = AppHarness.start();
        recordDrive(act);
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
                assertTrue(lines[i], java.util.Arrays.asList("-95", "-84", "-102").contains(row[header.indexOf("rsrp")]));
                assertEquals(lines[i], "242", row[header.indexOf("mcc")]);
                assertTrue(lines[i], row[header.indexOf("lat")].startsWith("59.91"));
            }
        }
        assertTrue(text, cells >= 6);
        // The summary is of this drive: under a minute, about 0.2 km, RSRP -102..-84.
        String summary = lines[lines.length - 1];
        assertTrue(summary, summary.contains("SUMMARY: Duration: 0 min "));
        assertTrue(summary, summary.contains("(min -102; max -84)"));
        java.util.regex.Matcher km = java.util.regex.Pattern.compile("Distance: (\\d+\\.\\d+) km").matcher(summary);
        assertTrue(summary, km.find());
        // The fixes are smoothed, so the measured way is shorter than the 0.22 km fed.
        assertTrue(summary, Double.parseDouble(km.group(1)) > 0.05 && Double.parseDouble(km.group(1)) <= 0.23);
    }

    /** START REC, then 3 s at each of RSRP -95, -84 and -102, each fix 0.001 degree (111 m) further north. */
    private static void recordDrive(MainActivity act) throws InterruptedException {
        AppHarness.findByText(act.getWindow().getDecorView(), "START REC").performClick();
        int[] rsrp = {AppHarness.RSRP, -84, -102};
        for (int i = 0; i < rsrp.length; i++) {
            AppHarness.feed(RuntimeEnvironment.getApplication(), rsrp[i], 59.9139 + 0.001 * i, 10.7522);
            AppHarness.idle(3);
        }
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
        // The map draws the note, and, recording, the live track's point at the fix in the colour
        // of the metric shown: RSRP, then RSRQ after Metric.
        assertDrawn(map(act), act, mark, app.brabevik.ChartDrawing.COLOR_MUTED);
        AppHarness.findByText(act.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(2);
        assertTrue(map(act).dots.contains(dot(act, 59.9139, 10.7522, CellMonitor.rsrpColor(AppHarness.RSRP))));
        AppHarness.findByText(act.getWindow().getDecorView(), "Metric").performClick();
        assertTrue(map(act).dots.contains(dot(act, 59.9139, 10.7522, app.brabevik.CellAnalysis2.getMetricColor(-10, "RSRQ"))));
    }

    /** The map as drawn now: its texts and its dots. */
    private static AppHarness.TextRecorder map(MainActivity act) {
        act.selectTab(1);
        ShadowLooper.idleMainLooper();
        AppHarness.TextRecorder map = new AppHarness.TextRecorder(act.mapView.getWidth(), act.mapView.getHeight());
        act.mapView.draw(map);
        return map;
    }

    /** A dot of that colour at that place on the map, as the recorder keeps it. */
    private static String dot(MainActivity act, double lat, double lon, int colour) {
        android.graphics.Point p = act.mapView.getProjection().toPixels(new org.osmdroid.util.GeoPoint(lat, lon), null);
        return p.x + "," + p.y + "," + colour;
    }

    /** The map draws the mark at its place, in that colour, with its label. */
    private static void assertDrawn(AppHarness.TextRecorder map, MainActivity act, MapMark mark, int colour) {
        assertTrue(map.drawn.toString(), map.drawn.contains(mark.label));
        assertTrue(map.dots.toString(), map.dots.contains(dot(act, mark.lat, mark.lon, colour)));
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
        return first(v, EditText.class);
    }

    /** The first view of that class in the tree. */
    private static <T extends android.view.View> T first(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T e = first(g.getChildAt(i), type);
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

    /** Job 10: Clear, confirmed, removes the marks and empties the Handovers tab; the towers stay. */
    @Test
    public void clearRemovesTheMarks() throws Exception {
        java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nFrogner,59.9150,10.7530,120\n".getBytes(StandardCharsets.UTF_8));
        MainActivity act = AppHarness.start();
        assertEquals(1, note(act, "bridge"));
        AppHarness.cells(AppHarness.lte(124, AppHarness.EARFCN, -90, true));
        AppHarness.idle(2);
        act.selectTab(3);
        AppHarness.idle(1);
        assertTrue(handoversTab(act), handoversTab(act).contains("123"));
        AppHarness.findByText(act.getWindow().getDecorView(), "Clear").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(1);
        CellMonitor m = CellMonitor.getInstance(act);
        assertEquals(0, m.events.size());
        assertTrue(handoversTab(act), !handoversTab(act).contains("123"));
        assertEquals(1, m.sites.size());
    }

    /** What the Handovers tab draws. */
    private static String handoversTab(MainActivity act) {
        act.refreshViews();
        return String.join("\n", AppHarness.texts(act.getWindow().getDecorView()));
    }

    /** Job 12: "Show the map" shows the map; "Live" goes back; the Stats tab shows the figures of the drive being recorded. */
    @Test
    public void showTheMapAndBack() throws Exception {
        MainActivity act = AppHarness.start();
        AppHarness.findByText(act.getWindow().getDecorView(), "Show the map").performClick();
        AppHarness.idle(1);
        assertTrue(act.mapView.isShown());
        AppHarness.findByText(act.getWindow().getDecorView(), "Live").performClick();
        AppHarness.idle(1);
        assertTrue(!act.mapView.isShown());
        recordDrive(act);
        AppHarness.findByText(act.getWindow().getDecorView(), "Stats").performClick();
        AppHarness.idle(1);
        String shown = String.join("\n", AppHarness.texts(act.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("(min -102, max -84)"));
        assertTrue(shown, shown.matches("(?s).*Distance \\| 0\\.(0[5-9]|1\\d|2[0-3]) \\| km.*"));
        assertTrue(shown, shown.matches("(?s).*Duration \\| 0:\\d\\d \\|.*"));
        assertTrue(shown, shown.matches("(?s).*\\| [1-9]\\d* readings.*"));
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
        // The phone gives no readings for a while: the next refresh of the notification warns.
        android.telephony.TelephonyManager tm = act.getSystemService(android.telephony.TelephonyManager.class);
        org.robolectric.Shadows.shadowOf(tm).setAllCellInfo(null);
        org.robolectric.Shadows.shadowOf(tm).setCallbackCellInfos(null);
        AppHarness.idle(15);
        android.app.NotificationManager nm = act.getSystemService(android.app.NotificationManager.class);
        assertTrue(org.robolectric.Shadows.shadowOf(nm).getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                .toString().startsWith("NO DATA - check battery settings  |  rows: "));
        sc.withIntent(new android.content.Intent(act, MonitorService.class).setAction("com.example.brabevik.STOP")).startCommand(0, 2);
        assertTrue(org.robolectric.Shadows.shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        AppHarness.idle(1);
        assertEquals(false, m.countConflicts);
        assertNotNull(AppHarness.findByText(act.getWindow().getDecorView(), "START REC"));
    }

    /**
     * Job 142: with voice on, a drive 123 -> weak 124 -> back to 123 (a PCI 126 neighbour on its
     * channel) -> 125 on another EARFCN -> no service -> 125 again -> 3G. Each is logged (events.log
     * too), marked on the map, sounded, vibrated and spoken.
     */
    @Test
    public void driveEventsAreDetectedMarkedAndAlerted() throws Exception {
        MainActivity act = AppHarness.start();
        ExportJobsTest.menu(act, "Test tools", "Voice announcements: OFF");
        AppHarness.idle(1);
        org.robolectric.shadows.ShadowTextToSpeech tts =
                org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        CellMonitor m = CellMonitor.getInstance(act);
        AppHarness.cells(AppHarness.lte(124, AppHarness.EARFCN, -118, true));
        AppHarness.idle(3);
        AppHarness.cells(AppHarness.lte(AppHarness.PCI, AppHarness.EARFCN, -95, true), AppHarness.lte(126, AppHarness.EARFCN, -97, false));
        AppHarness.idle(3);
        AppHarness.cells(AppHarness.lte(125, 6300, -90, true));
        AppHarness.idle(3);
        // No service for 8 s: the outage counts after 4 s, measured on readings that may land up to 1 s late.
        AppHarness.cells();
        AppHarness.idle(8);
        AppHarness.cells(AppHarness.lte(125, 6300, -90, true));
        AppHarness.idle(3);
        AppHarness.cells(org.robolectric.shadows.CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(org.robolectric.shadows.CellIdentityWcdmaBuilder.newBuilder().setMcc("242").setMnc("01")
                        .setLac(4100).setCid(70001).setPsc(300).setUarfcn(10700).build())
                .setCellSignalStrength(org.robolectric.shadows.CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-85)
                        .setEcno(-6).build())
                .build());
        AppHarness.idle(3);

        String log = String.join("\n", m.eventLog);
        for (String e : new String[]{"HO LTE PCI 123->124", "Weak signal: RSRP -118 dBm", "Ping-pong LTE: PCI 124 <-> 123",
                "Signal recovered", "PCI conflict mod3: PCI 123 / 126", "PCI 125 f1300->f6300 (inter-freq)", "Service lost",
                "Service restored after", "Network type: 4G LTE -> 3G", "Left LTE -> 3G"}) {
            assertTrue(e + " in\n" + log, log.contains(e));
        }
        String file = new String(java.nio.file.Files.readAllBytes(new java.io.File(act.getFilesDir(), "events.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file, file.contains("Ping-pong LTE"));
        java.util.Map<Integer, String> marks = new java.util.HashMap<>();
        for (MapMark e : m.events) marks.put(e.type, e.title);
        assertEquals("Ping-pong LTE: PCI 124 \u2192 123", marks.get(1));
        assertEquals("PCI conflict mod3", marks.get(5));
        assertEquals("LTE: PCI 123 \u2192 125", marks.get(6));
        assertTrue(marks.get(2), marks.get(2).matches("Outage \\d+s"));
        assertEquals("Inter-RAT change: 4G LTE \u2192 3G", marks.get(7));
        // The map draws the inter-frequency handover and the outage where they happened.
        MapMark[] byType = new MapMark[8];
        for (MapMark e : m.events) byType[e.type] = e;
        assertDrawn(map(act), act, byType[6], app.brabevik.ChartDrawing.COLOR_ACCENT);
        assertDrawn(map(act), act, byType[2], app.brabevik.ChartDrawing.COLOR_RED);
        java.util.Set<Integer> tones = new java.util.HashSet<>();
        for (org.robolectric.shadows.ShadowToneGenerator.Tone t : org.robolectric.shadows.ShadowToneGenerator.getPlayedTones()) {
            tones.add(t.type());
        }
        assertTrue(tones.toString(), tones.containsAll(java.util.Arrays.asList(25, 18, 26, 24, 21)));
        android.os.Vibrator vibrator = act.getApplicationContext().getSystemService(android.os.Vibrator.class);
        org.junit.Assert.assertArrayEquals(new long[]{0, 80}, org.robolectric.Shadows.shadowOf(vibrator).getPattern());
        assertTrue(tts.getSpokenTextList().toString(), tts.getSpokenTextList().containsAll(java.util.Arrays.asList(
                "Handover to P C I 124", "Weak signal -118", "Ping pong", "No service", "Service restored", "Network 3G")));
        // An opened recording's track and marks are drawn instead of the drive's.
        ExportJobsTest.openRecording(act);
        AppHarness.TextRecorder map = map(act);
        assertTrue(map.drawn.toString(), map.drawn.contains("bridge") && !map.drawn.contains(byType[2].label));
        for (app.brabevik.TrackPoint p : m.cellSamples) {
            assertTrue(map.dots.toString(), map.dots.contains(dot(act, p.lat, p.lon, CellMonitor.rsrpColor(p.rsrp))));
        }
    }

    /** Job 143: the saved session (a note) comes back on the next start while under 12 h old; an older one does not. */
    @Test
    public void sessionIsRestoredOnlyWhenYoung() throws Exception {
        java.nio.file.Files.write(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nFrogner,59.9150,10.7530,120\n".getBytes(StandardCharsets.UTF_8));
        MainActivity act = AppHarness.start();
        // The towers file is loaded at start and its tower drawn on the map.
        assertEquals("Frogner", CellMonitor.getInstance(act).sites.get(0).name);
        act.selectTab(1);
        AppHarness.idle(1);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                act.mapView.getWidth(), act.mapView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        act.mapView.draw(canvas);
        org.robolectric.shadows.ShadowLegacyCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) labels.add(drawn.getDrawnTextEvent(i).text);
        assertTrue(labels.toString(), labels.contains("Frogner"));
        // The readings went to the diagnostic log.
        String diag = new String(java.nio.file.Files.readAllBytes(new java.io.File(act.getFilesDir(), "diag.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(diag, diag.contains("CELLS LTE|PCI=123|EARFCN=1300"));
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
        // Two long presses on the map add indoor points P1 and P2; the map draws them there.
        act.selectTab(1);
        AppHarness.idle(1);
        for (int x : new int[]{100, 200}) {
            long t = android.os.SystemClock.uptimeMillis();
            act.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, x, 0));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            act.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, x, 0));
        }
        java.util.List<String> points = new java.util.ArrayList<>();
        for (MapMark e : CellMonitor.getInstance(act).events) {
            if (e.type != 3) continue;
            assertDrawn(map(act), act, e, app.brabevik.ChartDrawing.COLOR_MUTED);
            points.add(e.label);
        }
        assertEquals(java.util.Arrays.asList("P1", "P2"), points);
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
        // Speed 1x -> 2x: a tick of play now steps two readings.
        AppHarness.findByText(root, "1x").performClick();
        assertNotNull(AppHarness.findByText(root, "2x"));
        AppHarness.findByText(root, "\u25b6").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, m.selectedIndex);
        AppHarness.findByText(root, "\u23f8").performClick();
        // Seek: a touch at the end of the seek bar goes to the last reading.
        android.widget.SeekBar bar = first(root, android.widget.SeekBar.class);
        int last = m.cellSamples.size() - 1;
        assertTrue(last > 2);
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, bar.getWidth(), bar.getHeight() / 2f, 0));
        }
        assertEquals(last, m.selectedIndex);
        assertNotNull(AppHarness.findByText(root, (last + 1) + " / " + (last + 1)));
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
