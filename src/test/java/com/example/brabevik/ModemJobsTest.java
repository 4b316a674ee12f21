package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

/** Jobs 97-108: modem locks and root tools, on the rooted-shell stand-in stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class ModemJobsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.rootedPhone();
        activity = AppHarness.startEnglish();
    }

    // ---------------------------------------------------------------- job 97

    @Test
    public void allowedNetworkTypesAreSetThroughCmdPhone() throws Exception {
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        click(lock, "4G only");
        click(lock, "Apply");
        waitFor(() -> status.getText().toString().contains("completed"));
        assertEquals("4G only: Set allowed network types completed", status.getText().toString());
        assertTrue(suState().contains("\"0\": \"1000001000000000000\""));
        // Dual SIM: with SIM 2 (subscription 22 in slot 1) chosen, the lock reads and sets slot 1.
        org.robolectric.Shadows.shadowOf(activity.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(21).setSimSlotIndex(0).buildSubscriptionInfo(),
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(22).setSimSlotIndex(1).buildSubscriptionInfo());
        android.telephony.TelephonyManager tm = activity.getSystemService(android.telephony.TelephonyManager.class);
        org.robolectric.Shadows.shadowOf(tm).setTelephonyManagerForSubscriptionId(22, tm);
        ExportJobsTest.menu(activity, "Test tools", "SIM / network filter");
        AppHarness.pickItem("SIM 2");
        Dialog sim2 = openLockDialog();
        assertTrue(status(sim2).getText().toString(), status(sim2).getText().toString().startsWith("Network types (SIM 2)"));
        click(sim2, "4G only");
        click(sim2, "Apply");
        waitFor(() -> status(sim2).getText().toString().contains("completed"));
        assertTrue(suState().contains("\"1\": \"1000001000000000000\""));
    }


    // ---------------------------------------------------------------- job 98

    @Test
    public void lteBandLockBacksUpTheOriginalThenWritesTheMask() throws Exception {
        writeSuState("{\"efs\": {\"/nv/item_files/modem/mmode/lte_bandpref\": \"FFFFFFFFFFFFFFFF\"}}");
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        click(lock, "B3");
        click(lock, "B20");
        click(lock, "Lock LTE bands");
        confirm("Lock LTE to B3 B20?");
        waitFor(() -> done(status));
        assertEquals("\u2714 LTE locked to B3 B20 (modem now: B3 B20)", status.getText().toString());
        assertEquals("FFFFFFFFFFFFFFFF", prefs().getString("lock_band_backup", null));
        assertTrue(suState().contains("\"/nv/item_files/modem/mmode/lte_bandpref\": \"0400080000000000\""));
        String backup = read(new File(AppHarness.SU_STATE, "fs/sdcard/Download/BrabeVik/modem_backup.txt"));
        assertTrue(backup, backup.trim().endsWith("/nv/item_files/modem/mmode/lte_bandpref original = FFFFFFFFFFFFFFFF"));
    }

    @Test
    public void lteBandLockWithNoBandTickedAsksForOne() throws Exception {
        Dialog lock = openLockDialog();
        click(lock, "Lock LTE bands");
        assertEquals("Choose at least one band", ShadowToast.getTextOfLatestToast());
        assertFalse(suState().contains("efsput"));
    }

    // ---------------------------------------------------------------- job 99

    @Test
    public void nrBandLockWritesTheNrBandPreference() throws Exception {
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        click(lock, "n78");
        click(lock, "Lock 5G bands");
        confirm("Lock 5G NR to n78?");
        waitFor(() -> done(status));
        assertEquals("\u2714 5G NR locked to n78 (modem now: n78)", status.getText().toString());
        assertEquals("NONE", prefs().getString("lock_nrband_backup", null));
        assertTrue(suState().contains("\"/nv/item_files/modem/nas/nr5g_band_pref\": \"00000000000000000020\""));
    }

    // ---------------------------------------------------------------- job 100

    @Test
    public void restoreBandsPutsTheBackedUpValuesBack() throws Exception {
        writeSuState("{\"efs\": {\"/nv/item_files/modem/mmode/lte_bandpref\": \"0400080000000000\","
                + " \"/nv/item_files/modem/nas/nr5g_band_pref\": \"00000000000000000020\"}}");
        prefs().edit().putString("lock_band_backup", "FFFFFFFFFFFFFFFF").putString("lock_nrband_backup", "NONE").commit();
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        assertTrue(status.getText().toString().contains("A BrabeVik LTE band lock is active"));
        click(lock, "Restore LTE bands");
        waitFor(() -> done(status));
        assertEquals("\u2714 Bands restored to the original setting", status.getText().toString());
        click(lock, "Restore 5G bands");
        waitFor(() -> done(status));
        assertEquals("\u2714 Bands restored to the original setting", status.getText().toString());
        assertFalse(prefs().contains("lock_band_backup"));
        assertFalse(prefs().contains("lock_nrband_backup"));
        String st = suState();
        assertTrue(st, st.contains("\"/nv/item_files/modem/mmode/lte_bandpref\": \"FFFFFFFFFFFFFFFF\""));
        assertFalse(st, st.contains("nr5g_band_pref\":"));
    }

    // ---------------------------------------------------------------- job 101

    @Test
    public void lteCellLockAsksThenLocksOverQmi() throws Exception {
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        type(lock, "EARFCN", "1575");
        type(lock, "PCI", "240");
        click(lock, "Lock LTE cell");
        confirm("Lock onto LTE PCI 240 / EARFCN 1575?");
        waitFor(() -> done(status));
        assertEquals("LTE cell locked: PCI 2401575", status.getText().toString());
        assertEquals("1575,240", prefs().getString("lock_cell_active", null));
        assertTrue(suState().contains("\"arfcn\": 1575"));
    }

    // ---------------------------------------------------------------- job 102

    @Test
    public void nrCellLockChecksTheTypedValuesThenLocks() throws Exception {
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        type(lock, "NR-ARFCN", "636666");
        type(lock, "PCI (0-1007)", "500");
        type(lock, "SCS kHz (15/30/60/120/240)", "25");
        type(lock, "Band (e.g. 78)", "78");
        click(lock, "Lock NR cell");
        assertEquals("Enter a valid ARFCN, PCI (0-1007), SCS (15/30/60/120/240) and band", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == lock);
        type(lock, "SCS kHz (15/30/60/120/240)", "30");
        click(lock, "Lock NR cell");
        confirm("Lock onto NR PCI 500 / ARFCN 636666 (n78)?");
        waitFor(() -> done(status));
        assertEquals("\u2714 NR cell locked: PCI 500 / ARFCN 636666 (n78)", status.getText().toString());
        assertEquals("636666,500,30,78", prefs().getString("lock_nrcell_active", null));
        assertTrue(suState().contains("\"band\": 78"));
    }

    // ---------------------------------------------------------------- job 103

    @Test
    public void unlockClearsBothCellLocks() throws Exception {
        writeSuState("{\"qmi_lock\": {\"lte\": {\"arfcn\": 1575, \"pci\": 240},"
                + " \"nr\": {\"arfcn\": 636666, \"pci\": 500, \"scs\": 30, \"band\": 78}}}");
        prefs().edit().putString("lock_cell_active", "1575,240").putString("lock_nrcell_active", "636666,500,30,78").commit();
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        click(lock, "Unlock LTE cell");
        waitFor(() -> done(status));
        assertEquals("\u2714 LTE cell lock cleared", status.getText().toString());
        click(lock, "Unlock NR cell");
        waitFor(() -> status.getText().toString().contains("NR cell lock cleared"));
        assertEquals("\u2714 NR cell lock cleared", status.getText().toString());
        assertFalse(prefs().contains("lock_cell_active"));
        assertFalse(prefs().contains("lock_nrcell_active"));
        assertTrue(suState().contains("\"qmi_lock\": {\n  \"lte\": null,\n  \"nr\": null\n }"));
    }

    // ---------------------------------------------------------------- job 104

    @Test
    public void lockDialogOpensOnTheModemsCurrentLocks() throws Exception {
        writeSuState("{\"allowed_network_types\": {\"0\": \"1000001000000000000\"},"
                + " \"efs\": {\"/nv/item_files/modem/mmode/lte_bandpref\": \"0400080000000000\"}}");
        prefs().edit().putString("lock_band_backup", "NONE").putString("lock_cell_active", "1575,240").commit();
        TextView status = status(openLockDialog());
        assertEquals("Network types (SIM 1): 1000001000000000000\n"
                + "LTE bands: B3 B20\nA BrabeVik LTE band lock is active (original saved).\n"
                + "5G NR bands: modem default (all bands)\n"
                + "An LTE cell lock (PCI/EARFCN) is active.", status.getText().toString());
    }

    // ---------------------------------------------------------------- job 105

    @Test
    public void mobileDataDiagnosticReportsAndCopiesAndShares() throws Exception {
        writeSuState("{\"mobile_data\": false, \"settings_global\": {\"mobile_data\": \"0\","
                + " \"mobile_data1\": \"1\", \"data_roaming\": \"0\", \"airplane_mode_on\": \"0\"}, "
                + "\"qmi_lock\": {\"lte\": {\"arfcn\": 1575, \"pci\": 240}, \"nr\": null}}");
        click(activity.getWindow().getDecorView(), "Mobile data diagnostic");
        assertEquals("Checking\u2026", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "Mobile data diagnostic".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String report = status(d).getText().toString();
        assertTrue(report, report.startsWith("== Mobile data switches ==\nmobile_data=0\n"));
        assertTrue(report, report.contains("== Why Android refuses data (telephony dump) ==\n"));
        assertTrue(report, report.contains("isDataEnabled=false"));
        assertTrue(report, report.contains("DataEvaluation: disallowed reasons=[DATA_DISABLED]"));
        assertTrue(report, report.contains("== Preferred APN ==\nNo result found."));
        assertTrue(report, report.endsWith("== BrabeVik cell locks ==\nLTE: OK locked EARFCN 1575 PCI 240\nNR: OK unlocked\n"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager cb = activity.getSystemService(ClipboardManager.class);
        assertEquals(report, cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(report, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------------------------------------------------------------- job 106

    @Test
    public void apnRepairMakesMobilisInternetPreferredAndRestartsData() throws Exception {
        click(activity.getWindow().getDecorView(), "APN repair");
        confirm("Set Mobilis Internet as the APN?");
        assertEquals("Repairing\u2026", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "APN repair".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals("\u2714 APN id 1 -> preferred.\n\nNow preferred: Row: 0 _id=1, name=Mobilis Internet, apn=internet"
                + "\n\nWait 10 seconds, turn Wi-Fi off and check for 4G data.", msg);
        String st = suState();
        assertTrue(st, st.contains("\"preferapn\": 1"));
        assertTrue(st, st.contains("\"mobile_data\": true"));
        assertTrue(read(new File(AppHarness.SU_STATE, "commands.log")).contains("\"svc data disable; sleep 2; svc data enable\""));
    }

    // ---------------------------------------------------------------- job 107

    @Test
    public void serviceMenuOpensSamsungsRilServiceMode() throws Exception {
        writeSuState("{\"activities\": [\"com.sec.android.RilServiceModeApp/.ServiceModeApp\"]}");
        click(activity.getWindow().getDecorView(), "Service menu");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Samsung"));
        assertEquals("Samsung menu opened", ShadowToast.getTextOfLatestToast());
        assertTrue(suState().contains("am start com.sec.android.RilServiceModeApp/.ServiceModeApp"));
    }

    // ---------------------------------------------------------------- job 108

    @Test
    public void operatorSettingsOpensTheNetworkOperatorScreen() throws Exception {
        click(activity.getWindow().getDecorView(), "Operator settings");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.NETWORK_OPERATOR_SETTINGS", next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean done(TextView status) {
        String t = status.getText().toString();
        return t.startsWith("\u2714") || t.startsWith("\u2718");
    }

    /** Types the value into the dialog's field with this hint. */
    private static void type(Dialog d, String hint, String value) {
        EditText[] found = new EditText[1];
        walk(d.getWindow().getDecorView(), v -> {
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) {
                found[0] = (EditText) v;
            }
        });
        assertNotNull("no field " + hint, found[0]);
        found[0].setText(value);
    }

    /** Presses the positive button of the confirmation with this title. */
    private static void confirm(String title) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0);
    }

    private static void writeSuState(String json) throws Exception {
        Files.write(new File(AppHarness.SU_STATE, "state.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The top bar's Lock button, behind the licence gate, opens the lock dialog; its status is read first. */
    private Dialog openLockDialog() throws Exception {
        click(activity.getWindow().getDecorView(), "Lock");
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        TextView status = status(d);
        waitFor(() -> status.getText().toString().startsWith("Network types"));
        return d;
    }

    private static TextView status(Dialog d) {
        TextView[] found = new TextView[1];
        walk(d.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).isTextSelectable()) {
                found[0] = (TextView) v;
            }
        });
        return found[0];
    }

    private static void click(Dialog d, String text) {
        click(d.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View[] found = new View[1];
        walk(root, v -> {
            if (found[0] == null && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                found[0] = v;
            }
        });
        assertNotNull("no view with text " + text, found[0]);
        found[0].performClick();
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

    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String suState() throws Exception {
        File f = new File(AppHarness.SU_STATE, "state.json");
        return f.exists() ? read(f) : "";
    }
}
