package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import app.brabevik.CellAnalysis2;
import app.brabevik.CellMonitor;
import app.brabevik.MapMark;
import app.brabevik.SignallingCapture;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import stubs.RelayStandIn;
import stubs.SpeedTestStandIn;

/** Jobs 87-96: speed test, ping, live compare and the other test tools. */
@RunWith(RobolectricTestRunner.class)
public class TestToolJobsTest {

    private MainActivity activity;
    private SpeedTestStandIn speed;

    @Before
    public void setUp() throws Exception {
        AppHarness.rootedPhone();
        speed = SpeedTestStandIn.start();
        // The person reads the app in English (the first start shows Arabic).
        prefs().edit().putString("speedtest_base_url", speed.baseUrl()).putString("ui_lang", "en").commit();
        activity = AppHarness.start();
    }

    @After
    public void tearDown() {
        speed.stop();
    }

    // ---------------------------------------------------------------- job 87

    @Test
    public void manualSpeedTestMeasuresAndMarksAndWritesTheRow() throws Exception {
        View root = activity.getWindow().getDecorView();
        click(root, "START REC");
        String started = ShadowToast.getTextOfLatestToast();
        assertTrue(started, started.startsWith("Recording: Downloads/BrabeVik/"));
        click(root, "Speed test");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        CellMonitor mon = activity.mon;
        waitFor(() -> mon.statusText.startsWith("Last speed test"), 40000);
        String status = ((TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Last speed test"))).getText().toString();
        assertTrue(status, status.matches("Last speed test: DL [0-9.]+ / UL [0-9.]+ Mbps, ping [0-9.]+ ms, jitter [0-9.]+ ms"));
        assertTrue(speed.downloadedBytes() > 0);
        assertTrue(speed.uploadedBytes() > 0);
        MapMark mark = (MapMark) mon.events.get(mon.events.size() - 1);
        assertEquals(4, mark.type);
        assertEquals("Speed test", mark.title);
        assertTrue(mon.eventLog.get(0).endsWith("Speed test: " + status.substring("Last speed test: ".length())));
        assertTrue(csv(mon), csv(mon).contains(",Speed test,"));
    }

    // ---------------------------------------------------------------- job 88

    @Test
    public void autoSpeedTestRunsWhileRecording() throws Exception {
        View root = activity.getWindow().getDecorView();
        click(root, "\u2630");
        clickItem("Test tools");
        clickItem("Auto speed test: OFF");
        clickItem("Every 2 min");
        assertEquals("Each test uses mobile data (often 20-100 MB on a fast 4G cell)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getInt("auto_test_min", 0));
        startRecording(root);
        CellMonitor mon = activity.mon;
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // The next reading replaces the status line, so the test is seen by its row.
        waitFor(() -> { try { return csv(mon).contains(",Speed test,"); } catch (Exception e) { return false; } }, 40000);
        assertTrue(csv(mon), csv(mon).contains(",Speed test,"));
    }

    // ---------------------------------------------------------------- job 89

    @Test
    public void autoPingTestMarksAndRecordsWhileRecording() throws Exception {
        View root = activity.getWindow().getDecorView();
        click(root, "\u2630");
        clickItem("Test tools");
        clickItem("Auto ping test (light, almost no data): OFF");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Auto ping test while recording", String.valueOf(shadowOf(d).getTitle()));
        assertTrue("the choices are on screen", d.getListView().isShown());
        clickItem("Every 10 s");
        assertEquals(10, prefs().getInt("auto_ping_sec", 0));
        startRecording(root);
        CellMonitor mon = activity.mon;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(() -> !mon.eventLog.isEmpty() && mon.eventLog.get(0).contains("Ping test"), 20000);
        assertTrue(mon.eventLog.get(0), mon.eventLog.get(0).matches(".*  Ping test: ping [0-9.]+ ms, jitter [0-9.]+ ms"));
        MapMark mark = (MapMark) mon.events.get(mon.events.size() - 1);
        assertEquals("Ping test", mark.title);
        assertTrue(mark.label, mark.label.matches("~[0-9]+ms"));
        assertTrue(speed.requests() >= 5);
        assertTrue(csv(mon), csv(mon).contains(",Ping test,"));
    }

    // ---------------------------------------------------------------- job 90

    @Test
    public void signallingCaptureRunsWithTheRecording() throws Exception {
        View root = activity.getWindow().getDecorView();
        click(root, "\u2630");
        clickItem("Test tools");
        clickItem("Signalling (RRC, root) with REC: OFF");
        assertEquals("Signalling with REC: ON (from the next REC start, root needed)", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("sig_rec", false));
        startRecording(root);
        waitFor(() -> String.valueOf(SignallingCapture.statusText).startsWith("Capturing \u00b7"), 15000);
        click(root, "Signalling");
        assertEquals("Stop", ((TextView) find(root, v -> v instanceof TextView && "Stop".contentEquals(((TextView) v).getText()))).getText().toString());
        assertNotNull(find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().matches("Capturing \u00b7 [1-9][0-9]* messages")));
        assertTrue(read(new File(AppHarness.SU_STATE, "commands.log")).contains("libnmdiag.so' --codes 0xB0C0,"));
        click(root, "STOP REC");
        assertEquals("Off", SignallingCapture.statusText);
        assertTrue(!SignallingCapture.capturing);
    }

    // ---------------------------------------------------------------- job 91

    @Test
    public void simAndNetworkFilterFollowTheChosenSim() throws Exception {
        SubscriptionManager sm = activity.getSystemService(SubscriptionManager.class);
        shadowOf(sm).setActiveSubscriptionInfoList(Collections.singletonList(ShadowSubscriptionManager.SubscriptionInfoBuilder
                .newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Telia").buildSubscriptionInfo()));
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(7, tm);
        View root = activity.getWindow().getDecorView();
        click(root, "\u2630");
        clickItem("Test tools");
        clickItem("SIM / network filter");
        assertEquals("SIM used for measurement", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        clickItem("SIM 1: Telia");
        assertEquals(7, prefs().getInt("sim_sub", -1));
        assertEquals("Network filter", String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        clickItem("Only 242/01");
        assertEquals("242/01", prefs().getString("plmn", null));
        assertEquals("242/01", activity.mon.operatorFilter);
    }

    // ---------------------------------------------------------------- job 93

    @Test
    public void liveCompareExchangesReadingsThroughTheRelay() throws Exception {
        RelayStandIn relay = RelayStandIn.start();
        try {
            prefs().edit().putString("duallive_base_url", relay.baseUrl()).commit();
            // The other phone, with the same code, has pushed its reading.
            post(relay.baseUrl() + "/cmp_push", "{\"code\": \"F23FOLD\", \"device\": \"Pixel 8\", \"tech\": \"LTE\","
                    + " \"bigLabel\": \"RSRP\", \"big\": \"-88\", \"ids\": \"PCI 77\"}");
            View root = activity.getWindow().getDecorView();
            click(root, "\u2630");
            clickItem("Test tools");
            clickItem("Compare two phones live (same code, any location)");
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Compare two phones live", String.valueOf(shadowOf(d).getTitle()));
            EditText code = (EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText);
            code.setText("f23fold");
            View dialogRoot = d.getWindow().getDecorView();
            for (int i = 0; i < 10 && find(dialogRoot, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Pixel 8")) == null; i++) {
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
                Thread.sleep(300);
                ShadowLooper.idleMainLooper();
            }
            TextView peer = (TextView) find(dialogRoot, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Pixel 8"));
            assertNotNull(peer);
            assertTrue(peer.getText().toString(), peer.getText().toString().startsWith("Pixel 8 \u00b7 LTE \u00b7 RSRP -88 \u00b7 PCI 77 ("));
            TextView you = (TextView) find(dialogRoot, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("You ("));
            String device = CellAnalysis2.deviceModel(activity);
            assertTrue(relay.peers("F23FOLD").toString(), relay.peers("F23FOLD").containsKey(device));
            assertTrue(you.getText().toString(), you.getText().toString().contains(String.valueOf(relay.peers("F23FOLD").get(device).get("big"))));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("F23FOLD", prefs().getString("duallive_code", null));
        } finally {
            relay.stop();
        }
    }

    // ---------------------------------------------------------------- job 92

    @Test
    public void openNetworkSettingsStartsTheWirelessSettings() throws Exception {
        click(activity.getWindow().getDecorView(), "\u2630");
        clickItem("Test tools");
        clickItem("Open network settings (choose 2G/3G/4G/5G yourself)");
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    // ---------------------------------------------------------------- job 94

    @Test
    public void callTestDialsHoldsAndHangsUpThroughRoot() throws Exception {
        click(activity.getWindow().getDecorView(), "\u2630");
        clickItem("Test tools");
        clickItem("Call test: dial + auto hang up (root)");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call test (root)", String.valueOf(shadowOf(d).getTitle()));
        EditText number = (EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText && "Phone number".contentEquals(((EditText) v).getHint()));
        EditText hold = (EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText && "Hold the call how many seconds?".contentEquals(((EditText) v).getHint()));
        number.setText("");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a phone number.", ShadowToast.getTextOfLatestToast());
        number.setText("+47 999 99 999");
        hold.setText("1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> "Call test done.".equals(ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals("Call test done.", ShadowToast.getTextOfLatestToast());
        assertEquals("+47 999 99 999", prefs().getString("test_call_number", null));
        assertEquals(1, prefs().getInt("test_call_hold", 0));
        String log = read(new File(AppHarness.SU_STATE, "commands.log"));
        assertTrue(log, log.contains("\"am start -a android.intent.action.CALL -d tel:%2B4799999999\""));
        assertTrue(log, log.contains("\"input keyevent KEYCODE_ENDCALL\""));
        assertTrue(read(new File(AppHarness.SU_STATE, "state.json")).contains("\"call\": null"));
        assertTrue(activity.mon.eventLog.get(0), activity.mon.eventLog.get(0).endsWith("NOTE: Call test: done"));
    }

    // ---------------------------------------------------------------- job 95

    @Test
    public void attachDetachTestTogglesAirplaneModeAndTimesTheReturn() throws Exception {
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setServiceState(inService);
        click(activity.getWindow().getDecorView(), "\u2630");
        clickItem("Test tools");
        clickItem("Attach/Detach test: toggle airplane mode (root)");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Attach/Detach test (root)", String.valueOf(shadowOf(d).getTitle()));
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText("1");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Attach/Detach test:"), 15000);
        // The time back in service is measured on the real clock, so only its form is checked.
        String result = ShadowToast.getTextOfLatestToast();
        assertTrue(result, result.matches("Attach/Detach test: back in service \\d+\\.\\d s after airplane mode OFF \\(1 s detached\\)\\."));
        assertEquals(1, prefs().getInt("test_ad_off", 0));
        String log = read(new File(AppHarness.SU_STATE, "commands.log"));
        assertTrue(log, log.contains("\"cmd connectivity airplane-mode enable\"\n\"cmd connectivity airplane-mode disable\""));
        assertTrue(read(new File(AppHarness.SU_STATE, "state.json")).contains("\"airplane\": false"));
    }

    // ---------------------------------------------------------------- job 96

    @Test
    public void lockEntryOpensTheLockDialogBehindTheGate() throws Exception {
        click(activity.getWindow().getDecorView(), "\u2630");
        clickItem("Test tools");
        clickItem("Lock network type / LTE band (root)");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lock network type / band / cell (root)", String.valueOf(shadowOf(d).getTitle()));
        waitFor(() -> find(d.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Network types (SIM 1):")) != null, 15000);
        assertNotNull(find(d.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("Network types (SIM 1):")));
    }

    // ---------------------------------------------------------------- helpers

    /** The other phone's request to the relay. */
    private static void post(String url, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** START REC; the system then starts the recording service the app asked for. */
    private void startRecording(View root) {
        click(root, "START REC");
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(MonitorService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private String csv(CellMonitor mon) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(mon.uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps the item with this label in the latest list dialog. */
    private static void clickItem(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + label + " in " + shadowOf(d).getTitle());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0);
    }

    private static View find(View root, java.util.function.Predicate<View> p) {
        View[] found = new View[1];
        walk(root, v -> {
            if (found[0] == null && p.test(v)) {
                found[0] = v;
            }
        });
        return found[0];
    }

    private static void click(View root, String text) {
        View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        assertNotNull("no view with text " + text, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void walk(View v, java.util.function.Consumer<View> visit) {
        visit.accept(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), visit);
            }
        }
    }

    private static void waitFor(Supplier<Boolean> done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
