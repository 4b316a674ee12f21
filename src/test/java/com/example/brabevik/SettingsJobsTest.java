package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.brabevik.CellAnalysis2;
import app.brabevik.CellMonitor;
import stubs.LicenseStandIn;

/** Jobs 127-138: settings, system and licence, reached from MainActivity's menus. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /** Each test is a fresh install: the app process (and its monitor singleton) starts anew. */
    @Before
    public void freshProcess() {
        CellMonitor.instance = null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0);
    }

    private static void clickButton(View root, String text) {
        Button b = AppHarness.findButton(root, text);
        if (b == null) fail("no button " + text);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The MainActivity now on screen (a new instance after recreate()). */
    static MainActivity resumed() throws Exception {
        // androidx.test's lifecycle monitor (on the test run's class path only) sees every launch.
        Class<?> registry = Class.forName("androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry");
        Class<?> stage = Class.forName("androidx.test.runner.lifecycle.Stage");
        Object monitor = registry.getMethod("getInstance").invoke(null);
        Object resumed = stage.getField("RESUMED").get(null);
        for (Object x : (java.util.Collection<?>) monitor.getClass().getMethod("getActivitiesInStage", stage)
                .invoke(monitor, resumed)) {
            if (x instanceof MainActivity) return (MainActivity) x;
        }
        throw new AssertionError("no resumed MainActivity");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void openSettings(MainActivity a) {
        clickButton(a.getWindow().getDecorView(), "\u2630");
        AppHarness.pickItem(CellAnalysis2.pickLocalized("Settings & system", "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0648\u0627\u0644\u0646\u0638\u0627\u0645"));
    }

    private static void clickDialogButton(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until a toast containing the text shows, at most five seconds. */
    private static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && t.contains(text)) return;
            Thread.sleep(50);
        }
        fail("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    // 127
    @Test
    public void languageSwitchesToEnglishAndRebuildsTheScreen() throws Exception {
        MainActivity a = AppHarness.start();
        assertTrue(CellAnalysis2.arabicUi);
        openSettings(a);
        AppHarness.pickItem("English");
        AppHarness.idle(1);
        assertEquals("en", prefs().getString("ui_lang", null));
        MainActivity b = resumed();
        assertNotSame(a, b);
        List<String> texts = AppHarness.texts(b.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Note") && texts.contains("Show the map"));
    }

    // 128
    @Test
    public void refreshRateThenWeakSignalThreshold() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Refresh rate, weak-signal alert");
        assertEquals("Refresh rate", String.valueOf(shadowOf(dialog()).getTitle()));
        AppHarness.pickItem("3 s");
        assertEquals("Weak signal alert below", String.valueOf(shadowOf(dialog()).getTitle()));
        AppHarness.pickItem("-105 dBm");
        assertEquals(3000L, prefs().getLong("poll_ms", 0L));
        assertEquals(3000L, a.mon.lastTime);
        assertEquals(-105, a.mon.weakDbm);
    }

    // 129
    @Test
    public void pingPongWindow() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Ping-pong window: 30 s");
        AppHarness.pickItem("20 s");
        assertEquals(20000L, prefs().getLong("ping_win_ms", 0L));
        openSettings(a);
        AppHarness.pickItem("Ping-pong window: 20 s");
    }

    // 130
    @Test
    public void minimumDistanceBetweenPoints() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Min distance between points: 2.0 m");
        AppHarness.pickItem("5 m");
        assertEquals(5.0f, prefs().getFloat("min_dist", 0f), 0f);
        openSettings(a);
        AppHarness.pickItem("Min distance between points: 5.0 m");
    }

    // 131
    @Test
    public void darkModeOffRecreatesInLight() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Light mode");
        AppHarness.idle(1);
        assertFalse(prefs().getBoolean("dark_mode", true));
        MainActivity b = resumed();
        assertNotSame(a, b);
        View root = ((android.view.ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) root.getBackground()).getColor());
    }

    // 132
    @Test
    public void keepScreenOn() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Keep screen on: OFF");
        assertTrue(prefs().getBoolean("keep_on", false));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Screen stays on while BrabeVik is open", ShadowToast.getTextOfLatestToast());
    }

    // 133
    @Test
    public void batteryCheckOpensTheSetting() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("Battery & background check");
        AlertDialog d = dialog();
        assertTrue(message(d), message(d).startsWith("WARNING: BrabeVik is restricted by battery optimization."));
        clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, next.getAction());
        assertEquals("package:" + a.getPackageName(), String.valueOf(next.getData()));
    }

    // 134
    @Test
    public void diagnosticLogShownAndCleared() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        clickButton(a.getWindow().getDecorView(), "START REC");
        AppHarness.idle(2);
        clickButton(a.getWindow().getDecorView(), "STOP REC");
        openSettings(a);
        AppHarness.pickItem("Diagnostic log");
        AlertDialog d = dialog();
        assertTrue(message(d), message(d).contains("STOP rec rows="));
        clickDialogButton(d, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(new File(a.getFilesDir(), "diag.log").exists());
    }

    // 135
    @Test
    public void deleteAllLocalData() throws Exception {
        File sites = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv");
        Files.write(sites.toPath(), ("name,lat,lon,azimuth,pci,earfcn\n"
                + "Sentrum A,59.9140,10.7520,120," + AppHarness.PCI + "," + AppHarness.EARFCN + "\n").getBytes(StandardCharsets.UTF_8));
        MainActivity a = AppHarness.startEnglish();
        assertFalse(a.mon.sites.isEmpty());
        // A recorded drive with a handover, a heatmap added from a recording, and the session saved.
        AppHarness.findByText(a.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(2);
        AppHarness.cells(AppHarness.lte(124, AppHarness.EARFCN, -90, true));
        AppHarness.idle(2);
        AppHarness.findByText(a.getWindow().getDecorView(), "STOP REC").performClick();
        ExportJobsTest.menu(a, "Map layers", "Heatmap: add recordings");
        ExportJobsTest.pick(a, MapJobsTest.recording("heat.csv", 3));
        ExportJobsTest.waitFor(() -> !a.mon.gridBins.isEmpty());
        File session = new File(a.getFilesDir(), "session.txt");
        AppHarness.idle(61);
        ExportJobsTest.waitFor(session::exists);
        assertFalse(a.mon.cellRecords.isEmpty() || a.mon.handoverHistory.isEmpty());
        openSettings(a);
        AppHarness.pickItem("Delete all local data");
        clickDialogButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Local data deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(a.mon.sites.isEmpty());
        assertFalse(sites.exists());
        assertFalse(new File(a.getFilesDir(), "diag.log").exists());
        assertTrue(a.mon.cellRecords.isEmpty() && a.mon.gridBins.isEmpty() && a.mon.handoverHistory.isEmpty());
        // The next save brings no track back: the next start has none.
        AppHarness.idle(61);
        ExportJobsTest.waitFor(session::exists);
        assertTrue(AppHarness.start().mon.cellRecords.isEmpty());
    }

    // 136
    @Test
    public void licenceActivationIsRefusedAndNothingIsSaved() throws Exception {
        LicenseStandIn server = LicenseStandIn.start();
        try {
            prefs().edit().putString("license_base_url", server.baseUrl()).commit();
            MainActivity a = AppHarness.startEnglish();
            openSettings(a);
            AppHarness.pickItem("License: free trial: 14 day(s) left");
            AlertDialog d = dialog();
            assertEquals("This device may use every function.", message(d));
            EditText key = (EditText) shadowOf(d).getView();
            key.setText("  ");
            clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(server.actions().isEmpty());
            openSettings(a);
            AppHarness.pickItem("License:");
            d = dialog();
            ((EditText) shadowOf(d).getView()).setText("typed-by-hand");
            clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
            awaitToast("Activation failed");
            assertEquals(Collections.singletonList("activate"), server.actions());
            assertFalse(prefs().contains("license_key"));
            assertFalse(prefs().contains("license_valid_until"));
            openSettings(a);
            AppHarness.pickItem("License: free trial: 14 day(s) left");
        } finally {
            server.stop();
        }
    }

    // 137: the licence server URL sits behind the owner's code; a wrong code is refused.
    @Test
    public void licenceServerUrlBehindTheOwnerCode() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        openSettings(a);
        AppHarness.pickItem("License server URL");
        ((EditText) shadowOf(dialog()).getView()).setText("1234");
        clickDialogButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wrong code.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("license_base_url", null));
    }

    // 138
    @Test
    public void aboutAndContact() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        clickButton(a.getWindow().getDecorView(), "About");
        AlertDialog d = dialog();
        assertEquals("BrabeVik " + a.versionName, message(d));
        clickDialogButton(d, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("BrabeVik v" + a.versionName, mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // Licence mechanism: the 14-day trial of a fresh install, then the gate.
    @Test
    public void trialThenGateOnExport() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        assertEquals("https://license-server.example", CellAnalysis2.getLicenseBaseUrl(a));
        clickButton(a.getWindow().getDecorView(), "\u2630");
        AppHarness.pickItem("Export");
        assertEquals("Export", String.valueOf(shadowOf(dialog()).getTitle()));
        // Fifteen days on: the trial that began at the first start has run out.
        long start = prefs().getLong("trial_start", 0L);
        assertTrue(start > 0L);
        prefs().edit().putLong("trial_start", start - 15L * 24 * 3600 * 1000).commit();
        openSettings(a);
        AppHarness.pickItem("License: trial ended - activate a key");
        clickButton(a.getWindow().getDecorView(), "\u2630");
        AppHarness.pickItem("Export");
        assertEquals("trial ended - activate a key", ShadowToast.getTextOfLatestToast());
        assertEquals("License", String.valueOf(shadowOf(dialog()).getTitle()));
        assertEquals("trial ended - activate a key", message(dialog()));
    }
}
