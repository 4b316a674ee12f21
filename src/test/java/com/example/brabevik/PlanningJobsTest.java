package com.example.brabevik;

import static com.example.brabevik.AnalysisJobsTest.analysis;
import static com.example.brabevik.AnalysisJobsTest.clickItem;
import static com.example.brabevik.AnalysisJobsTest.dialogText;
import static com.example.brabevik.AnalysisJobsTest.drive;
import static com.example.brabevik.AnalysisJobsTest.file;
import static com.example.brabevik.AnalysisJobsTest.pick;
import static com.example.brabevik.AnalysisJobsTest.result;
import static com.example.brabevik.AnalysisJobsTest.waitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 70-86 of the analysis menu, reached as a person does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalysisJobsTest.PdfDocumentShadow.class)
public class PlanningJobsTest {

    @Before
    public void freshInstall() {
        app.brabevik.CellMonitor.instance = null;
    }

    /**
     * The tower file the app keeps (filesDir/sites.csv): three sites, PCIs 123/126 (mod 3 equal)
     * facing each other 400 m apart, 124 and a repeated 123 far off. The PCI column is read by a
     * name the code does not show; a blank header cell is what it matches.
     */
    static void towers() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv");
        Files.write(f.toPath(), ("name,lat,lon,azimuth,height,\n"
                + "North,59.9150,10.7540,90,30,123\n"
                + "North,59.9150,10.7540,210,30,124\n"
                + "East,59.9150,10.7610,270,30,126\n"
                + "East,59.9150,10.7610,30,30,123\n"
                + "South,59.9100,10.7575,0,30,200\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Output streams of the files the app saves to Downloads (the host's MediaStore gives ids 1, 2, ...). */
    static List<ByteArrayOutputStream> downloads() {
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        List<ByteArrayOutputStream> outs = new ArrayList<>();
        for (int i = 1; i < 40; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            outs.add(out);
            shadowOf(cr).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(i)), out);
        }
        return outs;
    }

    static String menuResult(String item) throws Exception {
        analysis(item);
        String text = waitDialog(null);
        return text;
    }

    @Test
    public void job70DrivePciAudit() throws Exception {
        towers();
        String text = AnalysisJobsTest.onRecordedDrive("Drive PCI audit");
        assertTrue(text, text.contains("2 conflicting pair(s) on 2 serving cell(s)"));
        assertTrue(text, text.contains("1. PCI 126 / f1300   [!] mod 3"));
    }

    @Test
    public void job72TimingAdvance() throws Exception {
        String ta = "time,tech,pci,arfcn,rsrp,ta_dist_m,site_dist_m\n"
                + "2026-12-01 10:00:00,LTE,123,1300,-85,468,450\n"
                + "2026-12-01 10:00:01,LTE,123,1300,-88,546,520\n"
                + "2026-12-01 10:00:02,LTE,126,1300,-101,2340,900\n"
                + "2026-12-01 10:00:03,LTE,126,1300,-104,2418,950\n";
        String text = result("Timing Advance", file("ta.csv", ta));
        assertTrue(text, text.contains("4 LTE samples."));
        assertTrue(text, text.contains("PCI 126 / f 1300: 2 samples, median 2379 m"));
    }

    @Test
    public void job72EmptyFile() throws Exception {
        String text = result("Timing Advance", file("ta.csv", "time,tech,pci,ta_dist_m"));
        assertTrue(text, text.contains("Empty file."));
    }

    @Test
    public void job73OperatorAvsB() throws Exception {
        String text = AnalysisJobsTest.compared("Operator A vs B", "PDF report", file("telia.csv", drive()), file("telenor.csv", drive().replace(",-4,", ",3,")));
        assertTrue(text, text.contains("PDF saved\nDownloads/BrabeVik/brabevik_compare_AvB_2"));
    }

    @Test
    public void job74ExcelReport() throws Exception {
        MainActivity act = AppHarness.startEnglish();
        Uri rec = AppHarness.recordDrive(act);
        List<ByteArrayOutputStream> outs = downloads();
        AnalysisJobsTest.menu(act, "Analysis & planning", "Excel report");
        Dialog menu = ShadowDialog.getLatestDialog();
        pick(act, rec);
        String text = waitDialog(menu);
        assertTrue(text, text.contains("Excel report saved: Downloads/BrabeVik/brabevik_"));
        byte[] xlsx = null;
        for (ByteArrayOutputStream o : outs) if (o.size() > 0) xlsx = o.toByteArray();
        StringBuilder xml = new StringBuilder();
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(xlsx))) {
            for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) xml.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(xml.toString(), xml.indexOf("<sheet name=\"Events\"") >= 0 && xml.indexOf(">242/01<") >= 0);
    }

    @Test
    public void job75PciAuditOfTowers() throws Exception {
        towers();
        String text = menuResult("PCI audit of the tower file");
        assertTrue(text, text.contains("Same PCI within 1 km (collision / confusion): 1\n  North PCI 123 / 123  <->  East PCI 123 / 123   391 m"));
    }

    @Test
    public void job76PciReplan() throws Exception {
        towers();
        String text = menuResult("PCI re-plan suggestion");
        assertTrue(text, text.contains("North az 90 (123): PCI 123 -> 1   (collisions 1 -> 0"));
    }

    @Test
    public void job77AzimuthOverlap() throws Exception {
        towers();
        String text = menuResult("Azimuth overlap audit");
        assertTrue(text, text.contains("North (az 90°)  <->  East (az 270°)   391 m apart"));
    }

    @Test
    public void job78CoveragePrediction() throws Exception {
        towers();
        String text = menuResult("Coverage gap / overlap prediction");
        assertTrue(text, text.contains("North area (3 towers"));
        assertTrue(text, app.brabevik.OverlayData.loaded);
    }

    @Test
    public void job79MissingNeighbours() throws Exception {
        String text = AnalysisJobsTest.onRecordedDrive("Missing neighbour candidates");
        assertTrue(text, text.matches("(?s).*[1-9]\\d* samples with neighbour lists, 2 handovers.*"));
    }

    @Test
    public void job80KpiTargets() throws Exception {
        MainActivity act = analysis("KPI targets (edit");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        for (android.view.View v : AnalysisJobsTest.allViews(form.getWindow().getDecorView())) {
            if (v instanceof EditText) fields.add((EditText) v);
        }
        assertEquals(7, fields.size());
        fields.get(0).setText("-110");
        fields.get(4).setText("1");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.content.SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0);
        assertEquals(-110, sp.getInt("kpi_rsrp", 0));
        assertEquals(1, sp.getInt("kpi_ho", 0));
        // The scorecard (job 54) now judges by the saved targets.
        Dialog before = ShadowDialog.getLatestDialog();
        AnalysisJobsTest.menu(act, "Analysis & planning", "KPI scorecard");
        pick(act, file("drive.csv", drive()));
        String text = waitDialog(before);
        assertTrue(text, text.contains("RSRP >= -110 dBm"));
        assertTrue(text, text.contains("Handovers per minute            2.0  <= 1       FAIL"));
    }

    /**
     * A live drive, recorded (START REC): a loop of 250 m round the North site on its PCI 123 (the harness's cell), a GPS
     * fix each second, then the analysis menu item; gives the dialog text once the work is done.
     */
    static String afterLoop(String item) throws Exception {
        towers();
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        MainActivity act = AppHarness.start();
        for (android.view.View v : AnalysisJobsTest.allViews(act.getWindow().getDecorView())) {
            if (v instanceof android.widget.Button && "START REC".contentEquals(((android.widget.Button) v).getText())) {
                v.performClick();
                break;
            }
        }
        for (int deg = 0; deg < 360; deg += 20) {
            double lat = 59.9150 + 0.00225 * Math.cos(Math.toRadians(deg));
            double lon = 10.7540 + 0.0045 * Math.sin(Math.toRadians(deg));
            AppHarness.feed(RuntimeEnvironment.getApplication(), deg < 180 ? -80 : -100, lat, lon);
            AppHarness.idle(2);
        }
        AnalysisJobsTest.menu(act, "Analysis & planning", item);
        Dialog d = ShadowDialog.getLatestDialog();
        String text = dialogText(d);
        for (int i = 0; i < 100 && (text.contains("Analysing") || text.contains("Measuring")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            text = dialogText(d);
        }
        return text;
    }

    @Test
    public void job81SectorAnalysis() throws Exception {
        // With no towers and no drive the dialog says why it is empty.
        String empty = menuResult("Sector analysis");
        assertTrue(empty, empty.contains("No sector of the tower file has 5 or more measurements in this recording"));
        String text = afterLoop("Sector analysis");
        assertTrue(text, text.matches("(?s).*Matched (\\d+) of \\1 points to your sectors.*"));
        assertTrue(text, text.matches("(?s).*North  PCI 123  az 90°\\n  samples 2\\d.*"));
        // Its map layer: the sector reach.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Sector reach shown on the map (turn off from the menu)", ShadowToast.getTextOfLatestToast());
        assertTrue(app.brabevik.CellMonitor.getInstance(RuntimeEnvironment.getApplication()).enabled4);
    }

    @Test
    public void job82SectorSimulatorMenu() throws Exception {
        analysis("Sector simulator");
        String text = dialogText(ShadowDialog.getLatestDialog());
        assertTrue(text, text.contains("Run the simulation"));
    }

    @Test
    public void job83AntennaDirection() throws Exception {
        String text = afterLoop("Antenna direction check");
        // North's PCI 123 is heard round its azimuth; the file's second PCI 123 at East (az 30)
        // is heard from the west: far off its azimuth.
        // The heard bearing moves with how many polls fall on each part of the loop, so North
        // is checked for what the job decides: heard, and not flagged.
        assertTrue(text, text.matches("(?s).*PCI 123  az 90 deg  heard \\d+ deg  [-+]\\d+  n=\\d+  \\(not conclusive\\)\n.*")
                || text.matches("(?s).*PCI 123  az 90 deg  heard \\d+ deg  [-+]\\d+  n=\\d+\n.*"));
        assertTrue(text, text.matches("(?s).*PCI 123  az 30 deg  heard 2[5-9]\\d deg .*\\[!\\] far off azimuth.*"));
        assertTrue(text, text.contains("[PolarChartView]"));
    }

    @Test
    public void job84ReselectionPolicy() throws Exception {
        String text = menuResult("Reselection policy");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(text, text.contains("Nothing read yet."));
        assertTrue(text.contains(cm.getPrimaryClip().getItemAt(0).getText()));
    }

    @Test
    public void job85PriorityMismatch() throws Exception {
        String text = result("Priority vs signal mismatch", file("drive.csv", drive()));
        assertTrue(text, text.contains("6300  (B20)  best RSRP -86 dBm"));
    }

    @Test
    public void job86SiteSheet() throws Exception {
        String text = result("Site sheet", file("drive.csv", drive()));
        assertTrue(text, text.contains("EARFCN 1300  Band 3  (40 samples)\n  PCIs served    : 123, 126"));
    }

    /** A pcap (Ethernet, little-endian) of one GSMTAP LTE RRC DL-DCCH packet: RRCConnectionRelease. */
    static byte[] pcap() {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(200).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
        byte[] rrc = {0x28, 0x02, (byte) 0x80};
        int udpLen = 8 + 16 + rrc.length;
        int ipLen = 20 + udpLen;
        int frameLen = 14 + ipLen;
        b.putInt(1764583200).putInt(0).putInt(frameLen).putInt(frameLen);
        java.nio.ByteBuffer f = java.nio.ByteBuffer.allocate(frameLen).order(java.nio.ByteOrder.BIG_ENDIAN);
        f.put(new byte[12]).putShort((short) 0x0800);
        f.put((byte) 0x45).put((byte) 0).putShort((short) ipLen).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(new byte[]{127, 0, 0, 1}).put(new byte[]{127, 0, 0, 1});
        f.putShort((short) 40000).putShort((short) 4729).putShort((short) udpLen).putShort((short) 0);
        // GSMTAP v2, 4 words, type 13 (LTE RRC), ARFCN 1300, sub-type 1 (DL-DCCH)
        f.put((byte) 2).put((byte) 4).put((byte) 13).put((byte) 0).putShort((short) 1300).put((byte) 0).put((byte) 0)
                .putInt(0).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0);
        f.put(rrc);
        b.put(f.array());
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void job71RrcPcap() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rrc.pcap");
        Files.write(f.toPath(), pcap());
        String text = result("RRC pcap", Uri.fromFile(f));
        assertTrue(text, text.contains("1 packets: 1 LTE RRC"));
        assertTrue(text, text.contains("DL  LTE DL-DCCH  RRCConnectionRelease"));
    }
}
