package com.example.brabevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.brabevik.CellMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts MainActivity under Robolectric as Android would, on a fed LTE cell and GPS fix. */
public final class AppHarness {
    public static final int PCI = 123;
    public static final int EARFCN = 1300;
    public static final int RSRP = -95;

    private AppHarness() {
    }

    /** Grants the app's permissions and feeds the telephony and location shadows. */
    public static void feed(Application app, int rsrp, double lat, double lon) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("24201");
        shadowOf(tm).setNetworkOperatorName("Telia");
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        cells(lte(PCI, EARFCN, rsrp, true));
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fixLat = lat;
        fixLon = lon;
        gpsFix(app);
    }

    /** An LTE cell of the fed carrier: band 3 on EARFCN 1300, else band 20. */
    public static CellInfo lte(int pci, int earfcn, int rsrp, boolean serving) {
        return CellInfoLteBuilder.newBuilder().setRegistered(serving)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("242").setMnc("01")
                        .setCi(0x1A2B301 + pci - PCI).setPci(pci).setTac(4100).setEarfcn(earfcn)
                        .setBands(new int[]{earfcn == EARFCN ? 3 : 20}).setBandwidth(20000).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10)
                        .setRssnr(12).setRssi(-65).build())
                .build();
    }

    /** The phone now sees these cells. */
    public static void cells(CellInfo... cells) {
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setAllCellInfo(java.util.Arrays.asList(cells));
        shadowOf(tm).setCallbackCellInfos(java.util.Arrays.asList(cells));
    }

    /**
     * A drive the app records (START REC ... STOP REC), 55 m north a step: PCI 123 fading with PCI
     * 126 on its channel 3 dB under it, a handover to 126 (123 under it), then PCI 200 on EARFCN
     * 6300. The recorder stamps rows with the wall clock, so each step waits for its next second,
     * and for a fresh uplink reading while the signalling capture runs.
     */
    public static android.net.Uri recordDrive(MainActivity act) throws InterruptedException {
        findByText(act.getWindow().getDecorView(), "START REC").performClick();
        for (int i = 0; i < 18; i++) {
            fixLat = 59.9100 + i * 0.0005;
            int rsrp = -85 - 3 * (i % 6);
            if (i < 6) cells(lte(PCI, EARFCN, rsrp, true), lte(126, EARFCN, rsrp - 3, false));
            else if (i < 12) cells(lte(126, EARFCN, rsrp, true), lte(PCI, EARFCN, rsrp - 3, false));
            else cells(lte(200, 6300, rsrp, true));
            idle(5);
            long second = System.currentTimeMillis() / 1000;
            for (int k = 0; k < 250 && (System.currentTimeMillis() / 1000 == second
                    || app.brabevik.SignallingCapture.capturing && !app.brabevik.SignallingCapture.hasRecentSample()); k++) {
                Thread.sleep(20);
            }
        }
        android.net.Uri uri = CellMonitor.getInstance(act).uri;
        findByText(act.getWindow().getDecorView(), "STOP REC").performClick();
        idle(1);
        return uri;
    }

    private static double fixLat;
    private static double fixLon;

    /** One GPS fix at the fed position, as the receiver gives every second. */
    public static void gpsFix(Application app) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(fixLat);
        fix.setLongitude(fixLon);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Where the su stand-in keeps the rooted phone's state (see stubs/su). */
    public static final File SU_STATE = new File(System.getenv().getOrDefault("SU_STUB_STATE", "target/su-state"));

    /** A rooted phone with a fresh modem state and the app's native tools in its library folder. */
    public static void rootedPhone() throws java.io.IOException {
        deleteTree(SU_STATE);
        SU_STATE.mkdirs();
        File lib = new File("target/native-lib").getAbsoluteFile();
        lib.mkdirs();
        new File(lib, "libnmdiag.so").createNewFile();
        new File(lib, "libnmshim.so").createNewFile();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    /** The app in English, as after the language item has been used once. */
    public static MainActivity startEnglish() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        return start();
    }

    /** The first visible button with the given text. */
    public static android.widget.Button findButton(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) return (android.widget.Button) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.Button b = findButton(g.getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps the item of the newest list dialog whose label contains the text. */
    public static void pickItem(String text) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (d.getListView() == null) throw new AssertionError("no list: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().contains(text)) {
                shadowOf(d).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + java.util.Arrays.toString(items));
    }

    /** Launches MainActivity (onCreate, onStart, onResume) and lets the monitor poll a few times. */
    public static MainActivity start() throws InterruptedException {
        // A phone has been up for a while: the monitor's 30 s location restart needs that uptime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // A fresh process: no monitor left over from an earlier test in this sandbox.
        CellMonitor.instance = null;
        feed(RuntimeEnvironment.getApplication(), RSRP, 59.9139, 10.7522);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(6);
        return controller.get();
    }

    /**
     * Runs the main looper for the given number of seconds of app time, with a GPS fix each second;
     * the monitor's cell results arrive on its background executor, so each step waits for it.
     */
    public static void idle(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            gpsFix(app);
            drainMonitor();
        }
        drainMonitor();
    }

    /** Waits until the monitor's executor has run what was queued, then runs what it posted. */
    public static void drainMonitor() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CellMonitor.getInstance(RuntimeEnvironment.getApplication()).executor.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("monitor executor still busy after 10 s");
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first shown view whose text is the given one. */
    public static View findByText(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every visible text on the window, in view order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        } else if (!(v instanceof ViewGroup) && v.getWidth() > 0 && v.getHeight() > 0) {
            // A view that draws its own text (the live card, the charts): what it draws, by name.
            TextRecorder rec = new TextRecorder(v.getWidth(), v.getHeight());
            v.draw(rec);
            if (!rec.drawn.isEmpty()) {
                out.add("[" + v.getClass().getSimpleName() + "] " + String.join(" | ", rec.drawn));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** A canvas that keeps every text drawn on it, and every dot as "x,y,colour". */
    static final class TextRecorder extends Canvas {
        final List<String> drawn = new ArrayList<>();
        final List<String> dots = new ArrayList<>();

        TextRecorder(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            drawn.add(text);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            drawn.add(text.substring(start, end));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawn.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            drawn.add(new String(text, index, count));
        }

        @Override
        public void drawCircle(float x, float y, float radius, Paint paint) {
            dots.add(Math.round(x) + "," + Math.round(y) + "," + paint.getColor());
        }
    }

    /** Draws the window into a PNG file. */
    public static void screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
