package com.example.brabevik;

import static com.example.brabevik.ExportJobsTest.choose;
import static com.example.brabevik.ExportJobsTest.click;
import static com.example.brabevik.ExportJobsTest.file;
import static com.example.brabevik.ExportJobsTest.find;
import static com.example.brabevik.ExportJobsTest.menu;
import static com.example.brabevik.ExportJobsTest.openRecording;
import static com.example.brabevik.ExportJobsTest.pick;
import static com.example.brabevik.ExportJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;

import app.brabevik.CellMonitor;

/** Jobs 28-38, 140, 141, 144: recordings, PDF reports, the report service and alarm, Drive uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AnalysisJobsTest.PdfDocumentShadow.class)
public class ReportJobsTest {

    /** The phone's "AndroidKeyStore", which the JVM lacks: AES keys by alias, kept in memory. */
    public static final class KeyStoreStandIn extends java.security.Provider {
        static final java.util.Map<String, java.security.Key> KEYS = new java.util.concurrent.ConcurrentHashMap<>();

        public KeyStoreStandIn() {
            super("AndroidKeyStore", "1.0", "stand-in of the phone's key store");
            put("KeyStore.AndroidKeyStore", Keys.class.getName());
            put("KeyGenerator.AES", NewKey.class.getName());
        }

        public static final class NewKey extends javax.crypto.KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(java.security.SecureRandom random) { }

            @Override protected void engineInit(int size, java.security.SecureRandom random) { }

            @Override protected void engineInit(java.security.spec.AlgorithmParameterSpec spec, java.security.SecureRandom random) {
                alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
            }

            @Override protected javax.crypto.SecretKey engineGenerateKey() {
                byte[] raw = new byte[32];
                new java.security.SecureRandom().nextBytes(raw);
                javax.crypto.SecretKey key = new javax.crypto.spec.SecretKeySpec(raw, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        public static final class Keys extends java.security.KeyStoreSpi {
            @Override public java.security.Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public java.security.cert.Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public java.security.cert.Certificate engineGetCertificate(String alias) { return null; }
            @Override public java.util.Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, java.security.Key key, char[] pw, java.security.cert.Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) { }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public java.util.Enumeration<String> engineAliases() { return java.util.Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(java.security.cert.Certificate cert) { return null; }
            @Override public void engineStore(OutputStream out, char[] pw) { }
            @Override public void engineLoad(InputStream in, char[] pw) { }
        }
    }

    private MainActivity act;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new KeyStoreStandIn());
        }
        app.getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        act = AppHarness.start();
    }

    static android.widget.EditText edit(View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.EditText e = edit(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private View replayClock() {
        return find(act.getWindow().getDecorView(), "1 / 4");
    }

    /** Runs the report service the app started, as Android would, and waits for its notification. */
    private Notification runReportService() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(ReportService.class.getName(), started.getComponent().getClassName());
        return run(started);
    }

    /** Starts the service with the intent and waits until its job has posted the result and stopped it. */
    private Notification run(Intent intent) throws Exception {
        ReportService service = Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1).get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(3) != null && shadowOf(service).isStoppedBySelf());
        return shadowOf(nm).getNotification(3);
    }

    /** Runs the latest start of the report service, as Android would, and waits for its notification. */
    private Notification runLastReportService() throws Exception {
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (ReportService.class.getName().equals(i.getComponent().getClassName())) {
                last = i;
            }
        }
        assertNotNull("no report service started", last);
        return run(last);
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private byte[] readUri(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void job28OpenRecordingOnTheMap() throws Exception {
        menu(act, "Recordings & reports", "Open a recording (CSV) on the map");
        pick(act, file("notes.csv", "a,b\n1,2\n"));
        waitFor(() -> "This file is not a BrabeVik recording.".equals(ShadowToast.getTextOfLatestToast()));

        openRecording(act);
        // 4 readings and 3 marks (cell change, note, speed test)
        assertEquals("brabevik_20261216_100000.csv: 7 rows", ShadowToast.getTextOfLatestToast());
        assertEquals(1, act.currentTab);
        assertNotNull(replayClock());
    }

    @Test
    public void job29CloseTheOpenedRecording() throws Exception {
        openRecording(act);
        menu(act, "Recordings & reports", "Close the opened recording");
        assertNull(replayClock());
        click(act, "\u2630");
        choose("Recordings & reports");
        choose("Open a recording (CSV) on the map");
    }

    @Test
    public void job37ClearTrackAndMarks() throws Exception {
        CellMonitor mon = act.mon;
        // The live track and marks need a GPS fix reaching the monitor, which the harness does
        // not deliver yet (its listener sees none): a mark is put there as a note would put it.
        mon.events.add(new app.brabevik.MapMark(59.91, 10.75, "10:00:00", 3, "bridge", "Note", "bridge"));
        menu(act, "Recordings & reports", "Clear the track and marks on screen");
        assertEquals("Track and marks cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(mon.cellRecords.isEmpty());
        assertTrue(mon.events.isEmpty());
    }

    @Test
    public void job30And140And32PdfReportFromARecordingThenOpenAndShareIt() throws Exception {
        menu(act, "Recordings & reports", "Create PDF report from a recording");
        pick(act, file("brabevik_20261216_100000.csv", ExportJobsTest.RECORDING));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Creating the report in the background...", ShadowToast.getTextOfLatestToast());

        Notification n = runReportService();
        assertEquals(text(n), "BrabeVik report ready", title(n));
        assertTrue(text(n), text(n).startsWith("brabevik_report_"));
        ShadowLooper.idleMainLooper();
        Uri pdf = act.mon.alertUri;
        assertNotNull(pdf);
        byte[] bytes = readUri(pdf);

        // job 32: open and share the last PDF
        menu(act, "Recordings & reports", "Open last report (PDF)");
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf, view.getData());
        assertEquals("application/pdf", view.getType());
        menu(act, "Recordings & reports", "Share last report (PDF)");
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pdf, send.getParcelableExtra(Intent.EXTRA_STREAM));
        String head = new String(bytes, StandardCharsets.US_ASCII);
        assertTrue(head, head.startsWith("%PDF"));
        assertTrue(head, !head.contains("pages: 0") && !head.contains("pages: 1\n"));
    }

    @Test
    public void job31And33PdfOfTheLastRecordingAndSendItToAnAiApp() throws Exception {
        menu(act, "Recordings & reports", "Send a recording to an AI app");
        assertEquals("Record a trip first (START REC ... STOP REC)", ShadowToast.getTextOfLatestToast());

        click(act, "START REC");
        click(act, "PDF");
        assertEquals("Stop the recording first", ShadowToast.getTextOfLatestToast());
        AppHarness.idle(3);
        click(act, "STOP REC");
        Uri recording = act.mon.uri;
        assertNotNull(recording);

        click(act, "PDF");
        assertEquals("Creating the PDF...", ShadowToast.getTextOfLatestToast());
        Notification n = runLastReportService();
        assertEquals(text(n), "BrabeVik report ready", title(n));

        menu(act, "Recordings & reports", "Send a recording to an AI app");
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertEquals(recording, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Opens the Drive settings, types the URL and token, ticks the upload and presses the button. */
    private void driveSettings(String url, String token, int button) {
        menu(act, "Recordings & reports", "Google Drive upload");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        android.widget.CheckBox on = (android.widget.CheckBox) find(root,
                "Upload the recording to Google Drive (when it stops, and on the schedule set in Report settings)");
        on.setChecked(true);
        android.widget.EditText urlField = edit(root);
        urlField.setText(url);
        android.view.ViewGroup form = (android.view.ViewGroup) urlField.getParent();
        ((android.widget.EditText) form.getChildAt(form.indexOfChild(urlField) + 1)).setText(token);
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String waitingUploads() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String t : AppHarness.texts(d.getWindow().getDecorView())) {
            if (t.contains("Waiting uploads: ")) {
                return t.substring(t.indexOf("Waiting uploads: "));
            }
        }
        throw new AssertionError("no waiting uploads line");
    }

    @Test
    public void job34DriveUploadSettingsAndTest() throws Exception {
        stubs.DriveStandIn drive = stubs.DriveStandIn.start();
        try {
            driveSettings("", "", AlertDialog.BUTTON_NEUTRAL);
            waitFor(() -> "Test failed".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            assertTrue(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                    .startsWith("no web app URL set"));

            driveSettings(drive.baseUrl() + "/exec", "s3cret", AlertDialog.BUTTON_NEUTRAL);
            waitFor(() -> String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("Test "));
            assertEquals(String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()),
                    "Test OK", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
            stubs.DriveStandIn.StoredFile f = drive.file("brabevik_test.csv");
            assertNotNull(f);
            assertEquals("s3cret", f.token);
            assertTrue(new String(f.data, StandardCharsets.UTF_8).contains("BrabeVik Drive upload test"));
            assertTrue(app.getSharedPreferences("brabevik", 0).getBoolean("drive_on", false));
        } finally {
            drive.stop();
        }
    }

    @Test
    public void job140And144RecordingUploadAtTheStopAndThePendingUploadsQueue() throws Exception {
        stubs.DriveStandIn gone = stubs.DriveStandIn.start();
        String deadUrl = gone.baseUrl() + "/exec";
        gone.stop();
        driveSettings(deadUrl, "s3cret", AlertDialog.BUTTON_POSITIVE);

        click(act, "START REC");
        AppHarness.idle(2);
        click(act, "STOP REC");
        String first = act.mon.carrier;
        runLastReportService();
        ShadowLooper.idleMainLooper();
        menu(act, "Recordings & reports", "Google Drive upload");
        assertEquals("Waiting uploads: 1", waitingUploads());

        stubs.DriveStandIn drive = stubs.DriveStandIn.start();
        try {
            driveSettings(drive.baseUrl() + "/exec", "", AlertDialog.BUTTON_POSITIVE);
            app.getSystemService(NotificationManager.class).cancelAll();
            click(act, "START REC");
            AppHarness.idle(2);
            click(act, "STOP REC");
            String second = act.mon.carrier;
            runLastReportService();
            assertNotNull(act.mon.lastLabel + " " + drive.files().keySet(), drive.file(second));
            assertNotNull(drive.file(first));
            assertTrue(new String(drive.file(first).data, StandardCharsets.UTF_8).startsWith(MainActivity.CSV_HEADER));
            menu(act, "Recordings & reports", "Google Drive upload");
            assertEquals("Waiting uploads: 0", waitingUploads());
        } finally {
            drive.stop();
        }
    }

    private static <T extends View> T first(View v, Class<T> kind) {
        if (kind.isInstance(v)) {
            return kind.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = first(g.getChildAt(i), kind);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void job35And141ReportScheduleAndTheAlarmWhileRecording() throws Exception {
        menu(act, "Recordings & reports", "Report settings (PDF / AI provider)");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.Spinner schedule = first(d.getWindow().getDecorView(), android.widget.Spinner.class);
        schedule.setSelection(1); // "Every hour while recording + at the stop"
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.content.SharedPreferences prefs = app.getSharedPreferences("brabevik", 0);
        assertEquals("hourly", prefs.getString("report_schedule", null));
        assertTrue(prefs.getBoolean("report_auto", false));

        android.app.AlarmManager am = app.getSystemService(android.app.AlarmManager.class);
        click(act, "START REC");
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(android.app.AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        for (int i = 0; i < 10; i++) {
            act.mon.recordEvent("NOTE: row " + i, true);
        }
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent part = shadowOf(app).getNextStartedService();
        assertNotNull(part);
        assertEquals(1, part.getIntExtra("part", 0));
        assertEquals(act.mon.uri.toString(), part.getStringExtra("uri"));

        click(act, "STOP REC");
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    @Test
    public void job36DataQualityCheck() throws Exception {
        menu(act, "Recordings & reports", "Data quality check of a recording");
        pick(act, file("brabevik_20261216_100000.csv", ExportJobsTest.RECORDING));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Data quality check") != null);
        String text = String.join("\n", AppHarness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(text, text.contains("Duration 0 min 15 s,  distance 0.2 km,  4 readings"));
        assertTrue(text, text.contains("RSRP avg -93.8 dBm, min -105, max -85"));
        assertTrue(text, text.contains("Cell changes 1"));
        assertTrue(text, text.contains("Speed tests 1: DL avg 42.5 Mbps, UL avg 11.2 Mbps"));
    }

    @Test
    public void job38RetryAFailedAiReportOnTheNextLaunch() throws Exception {
        java.io.File rec = file("brabevik_20261216_100000.csv", ExportJobsTest.RECORDING);
        // What the report job stores when the AI part failed and may be retried: "uri\nfile".
        app.getSharedPreferences("brabevik", 0).edit()
                .putString("ai_pending_retry", Uri.fromFile(rec) + "\nbrabevik_20261216_100000.csv").commit();
        MainActivity again = AppHarness.start();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(d.getWindow().getDecorView(), "Report not finished"));
        shadowOf(app).clearStartedServices();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(ReportService.class.getName(), start.getComponent().getClassName());
        assertEquals(Uri.fromFile(rec).toString(), start.getStringExtra("uri"));
        assertEquals("brabevik_20261216_100000.csv", start.getStringExtra("name"));
    }

    @Test
    public void job30WithAnRrcCapture() throws Exception {
        menu(act, "Recordings & reports", "Create PDF report from a recording");
        pick(act, file("brabevik_20261216_100000.csv", ExportJobsTest.RECORDING));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // "Add a capture"
        ShadowLooper.idleMainLooper();
        // an empty libpcap capture (global header only)
        byte[] pcap = {(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0xff, (byte) 0xff, 0, 0, (byte) 0x93, 0, 0, 0};
        java.io.File capture = new java.io.File(app.getCacheDir(), "rrc.pcap");
        java.nio.file.Files.write(capture.toPath(), pcap);
        pick(act, capture);
        assertEquals("Creating the report in the background...", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Uri.fromFile(capture).toString(), started.getStringExtra("rrc_uri"));
        assertEquals("brabevik_20261216_100000.csv", started.getStringExtra("name"));
        assertEquals("BrabeVik report ready", title(run(started)));
    }
}
