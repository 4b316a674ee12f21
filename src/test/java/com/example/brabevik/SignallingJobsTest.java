package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.brabevik.MessageListView;
import app.brabevik.RrcSchemaDecoder;
import app.brabevik.SignalSample2;
import app.brabevik.SignallingCapture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The signalling tab (jobs 109-113) and the RRC decoding behind it. */
@RunWith(RobolectricTestRunner.class)
public class SignallingJobsTest {
    /** LTE UL-DCCH MeasurementReport: measId 3, PCell 50/20, EUTRA neighbour PCI 301 45/18. */
    static final String MEAS_REPORT = "0811325004b5ad48";
    /** LTE BCCH-DL-SCH SIB1: cell 256003, TAC 12345, band 3. */
    static final String SIB1 = "604908033039003e80381b50824084015380";
    /** NR UL-DCCH MeasurementReport: measId 2, serving PCI 500, RSRP 70. */
    static final String NR_MEAS_REPORT = "00410005f45e350780beba3c80871e80";

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("brabevik", Context.MODE_PRIVATE).edit().putString("ui_lang", "en").commit();
        // The APK's bundled diag tool, which the rooted-shell stand-in (stubs/su) answers for.
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        new File(lib, "libnmdiag.so").createNewFile();
        app.getApplicationInfo().nativeLibraryDir = lib.getAbsolutePath();
        activity = AppHarness.start();
    }

    @After
    public void tearDown() {
        SignallingCapture.stopCapture();
        SignallingCapture.reset();
        SignallingCapture.lastError = null;
    }

    /** The RRC decoder on hand-encoded messages of the three shapes the app reads. */
    @Test
    public void rrcDecoderReadsHandEncodedMessages() {
        Context app = RuntimeEnvironment.getApplication();
        RrcSchemaDecoder rrc = RrcSchemaDecoder.INSTANCE;
        assertTrue(rrc.loadRrcSchema(app));
        rrc.loadNrrcSchema(app);
        Object meas = rrc.decodeChannelMessage("UL-DCCH", MEAS_REPORT);
        assertEquals(3, num(find(meas, "measId")));
        Map<?, ?> pcell = (Map<?, ?>) find(meas, "measResultPCell");
        assertEquals(50, num(pcell.get("rsrpResult")));
        assertEquals(20, num(pcell.get("rsrqResult")));
        List<?> neighbours = (List<?>) find(meas, "measResultListEUTRA");
        assertEquals(1, neighbours.size());
        assertEquals(301, num(find(neighbours.get(0), "physCellId")));
        assertEquals(45, num(find(neighbours.get(0), "rsrpResult")));
        assertEquals(18, num(find(neighbours.get(0), "rsrqResult")));

        Object sib1 = rrc.decodeChannelMessage("BCCH-DL-SCH", SIB1);
        String cellIdentity = (String) find(sib1, "cellIdentity");
        assertEquals(28, cellIdentity.length());
        assertEquals(256003, Integer.parseInt(cellIdentity, 2));
        assertEquals(12345, Integer.parseInt((String) find(sib1, "trackingAreaCode"), 2));
        assertEquals(3, num(find(sib1, "freqBandIndicator")));

        Object nr = rrc.decodeNrMessage("UL-DCCH-Message", NR_MEAS_REPORT);
        assertEquals(2, num(find(nr, "measId")));
        Object serving = find(nr, "measResultServingCell");
        assertEquals(500, num(find(serving, "physCellId")));
        assertEquals(70, num(find(serving, "rsrp")));
    }

    /** Jobs 109 and 110: start the live capture, messages arrive, stop; then Clear. */
    @Test
    public void liveCaptureStartStopAndClear() throws Exception {
        clickText(activity.getWindow().getDecorView(), "Signalling");
        View tab = (View) activity.sigView.getParent();
        clickText(tab, "Start");
        waitFor(() -> SignallingCapture.events().size() >= 1);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(SignallingCapture.capturing);
        ListView list = activity.sigView;
        assertTrue(list.getAdapter().getCount() >= 1);
        SignalSample2 first = (SignalSample2) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        System.out.println("LIVE " + first.label + " / " + first.channel + " / " + first.text);
        assertTrue(SignallingCapture.statusText, SignallingCapture.statusText.startsWith("Capturing"));
        assertTrue(find(tab, "Stop") != null);

        clickText(tab, "Stop");
        assertFalse(SignallingCapture.capturing);
        assertEquals("Off", SignallingCapture.statusText);
        assertTrue(find(tab, "Start") != null);

        clickText(tab, "Clear");
        assertEquals(0, SignallingCapture.events().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Jobs 111 and 112: review a picked capture file, open one message and copy it. */
    @Test
    public void reviewCaptureFileAndCopyMessage() throws Exception {
        File pcap = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drive.pcap");
        java.nio.file.Files.write(pcap.toPath(), pcap(new int[]{3, 5}, new String[]{MEAS_REPORT, SIB1}));
        clickText(activity.getWindow().getDecorView(), "Capture review");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker opened", asked);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pcap)));
        waitFor(() -> "Reviewing drive.pcap: 2 messages".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Reviewing drive.pcap: 2 messages", ShadowToast.getTextOfLatestToast());
        assertEquals("Reviewing: drive.pcap", SignallingCapture.statusText);
        ListView list = activity.sigView;
        assertEquals(2, list.getAdapter().getCount());
        SignalSample2 report = (SignalSample2) list.getAdapter().getItem(1);
        System.out.println("REVIEW " + report.label + " / " + report.text);

        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        message.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        String copied = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("measId 3") && copied.toLowerCase(java.util.Locale.ROOT).contains(MEAS_REPORT));
    }

    /** Job 113: the licensed "…" button of the signalling tab opens the log-code survey choice. */
    @Test
    public void moreButtonOpensLogCodeSurvey() throws Exception {
        clickText(activity.getWindow().getDecorView(), "Signalling");
        clickText((View) activity.sigView.getParent(), "\u2026");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Survey (75 s, keep browsing). Which network now?", String.valueOf(shadowOf(chooser).getTitle()));
        assertEquals(3, chooser.getListView().getAdapter().getCount());
    }

    // ------------------------------------------------------------- helpers

    /** A pcap (raw IP) of GSMTAP LTE RRC packets: one per (channel sub-type, message hex). */
    static byte[] pcap(int[] subTypes, String[] hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        head.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(101);
        out.write(head.array(), 0, 24);
        for (int i = 0; i < hex.length; i++) {
            byte[] payload = bytes(hex[i]);
            int len = 20 + 8 + 16 + payload.length;
            java.nio.ByteBuffer rec = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            rec.putInt(1765000000 + i).putInt(0).putInt(len).putInt(len);
            out.write(rec.array(), 0, 16);
            java.nio.ByteBuffer p = java.nio.ByteBuffer.allocate(len);
            p.put((byte) 0x45).put((byte) 0).putShort((short) len).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .putInt(0x7f000001).putInt(0x7f000001);
            p.putShort((short) 40000).putShort((short) 4729).putShort((short) (8 + 16 + payload.length)).putShort((short) 0);
            p.put((byte) 2).put((byte) 4).put((byte) 13).put((byte) 0).putShort((short) (subTypes[i] == 3 ? 0x4000 | 1300 : 1300))
                .put((byte) 0).put((byte) 0).putInt(0).put((byte) subTypes[i]).put((byte) 0).put((byte) 0).put((byte) 0);
            p.put(payload);
            out.write(p.array(), 0, len);
        }
        return out.toByteArray();
    }

    /** The first value under the key, depth first through the decoded maps and lists. */
    static Object find(Object node, String key) {
        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            if (map.containsKey(key)) return map.get(key);
            for (Object v : map.values()) {
                Object f = find(v, key);
                if (f != null) return f;
            }
        } else if (node instanceof List) {
            for (Object v : (List<?>) node) {
                Object f = find(v, key);
                if (f != null) return f;
            }
        }
        return null;
    }

    static int num(Object value) {
        return ((Number) value).intValue();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view " + text);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }
}
