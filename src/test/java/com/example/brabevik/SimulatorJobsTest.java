package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.brabevik.CellMonitor;
import app.brabevik.CoverageModel;

/** Jobs 117-126: the sector simulator, reached from MainActivity's menus and map. */
@RunWith(RobolectricTestRunner.class)
public class SimulatorJobsTest {

    /** Each test is a fresh start of the app: the monitor singleton and the scenario anew. */
    @Before
    public void freshProcess() {
        CellMonitor.instance = null;
        CoverageModel.antennaParams.clear();
        CoverageModel.extraSites.clear();
        CoverageModel.indexByCell.clear();
        CoverageModel.counter = 0;
        CoverageModel.lastResult = null;
        CoverageModel.siteFilter = 0;
        CoverageModel.bandFilter = 0;
        CoverageModel.strictBand = false;
        CoverageModel.updating = false;
        CoverageModel.calibrated = false;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** ☰ -> Analysis & planning -> Sector simulator -> the item. */
    private static void simulator(MainActivity a, String item) {
        AppHarness.findButton(a.getWindow().getDecorView(), "\u2630").performClick();
        ShadowLooper.idleMainLooper();
        AppHarness.pickItem("Analysis & planning");
        AppHarness.pickItem("Sector simulator");
        AppHarness.pickItem(item);
    }

    /** A finger held on the map at its centre until the long press fires. */
    private static void longPressMap(MainActivity a) {
        View map = a.mapView;
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        long u = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The labelled field of a dialog built with addLabeledField: the EditText after the label. */
    private static EditText field(AlertDialog d, String label) {
        List<View> all = new ArrayList<>();
        collect(d.getWindow().getDecorView(), all);
        for (int i = 0; i < all.size() - 1; i++) {
            View v = all.get(i);
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(label)
                    && all.get(i + 1) instanceof EditText) {
                return (EditText) all.get(i + 1);
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Waits (at most five seconds) for the simulation worker's text dialog. */
    private static String awaitSimulationText(MainActivity a) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = dialog();
            if (d != null && d.isShowing() && "Sector simulation".contentEquals(String.valueOf(shadowOf(d).getTitle()))) {
                List<View> all = new ArrayList<>();
                collect(d.getWindow().getDecorView(), all);
                for (View v : all) {
                    if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0
                            && !"Sector simulation".contentEquals(((TextView) v).getText())) {
                        return ((TextView) v).getText().toString();
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no simulation result; last toast " + ShadowToast.getTextOfLatestToast());
    }

    /** Job 117 up to the added tower: returns the simulation text. */
    private static String placeTower(MainActivity a, String carriers) throws InterruptedException {
        simulator(a, "Add a virtual tower");
        assertEquals("Tap the map where the new tower goes", ShadowToast.getTextOfLatestToast());
        longPressMap(a);
        AlertDialog d = dialog();
        assertEquals("New virtual tower", String.valueOf(shadowOf(d).getTitle()));
        field(d, "Carriers on it").setText(carriers);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return awaitSimulationText(a);
    }

    // 117
    @Test
    public void placeVirtualTower() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        String text = placeTower(a, "1300");
        assertTrue(text, text.contains("NEW 1 az 120  B3 1300  [NEW]"));
        assertEquals(3, CoverageModel.extraSites.size());
        assertNotNull(CoverageModel.lastResult);
    }

    /** Long-presses the virtual tower and picks its first cell: the cell editor. */
    private static AlertDialog editFirstCell(MainActivity a) {
        simulator(a, "Edit an existing antenna");
        assertEquals("Tap on or near the tower", ShadowToast.getTextOfLatestToast());
        longPressMap(a);
        assertEquals("NEW 1", String.valueOf(shadowOf(dialog()).getTitle()));
        shadowOf(dialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        return dialog();
    }

    // 118
    @Test
    public void editAnAntennaThenRemoveIt() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300");
        AlertDialog editor = editFirstCell(a);
        field(editor, "Azimuth").setText("45");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String text = awaitSimulationText(a);
        assertTrue(text, text.contains("NEW 1 az 45  B3 1300"));
        editor = editFirstCell(a);
        editor.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, CoverageModel.extraSites.size());
        assertNull(CoverageModel.lastResult);
    }

    // 120
    @Test
    public void runTheSimulation() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        simulator(a, "Run the simulation");
        assertEquals("Nothing to simulate: no sectors.", awaitSimulationText(a));
        placeTower(a, "1300");
        CoverageModel.lastResult = null;
        simulator(a, "Run the simulation");
        String text = awaitSimulationText(a);
        assertTrue(text, text.contains("Only 0 usable track samples"));
        assertNotNull(CoverageModel.lastResult);
    }

    // 121
    @Test
    public void cycleTheLayer() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300");
        simulator(a, "Layer: change after - before");
        assertEquals(3, CoverageModel.siteFilter);
        AppHarness.findButton(a.getWindow().getDecorView(), "\u2630").performClick();
        ShadowLooper.idleMainLooper();
        AppHarness.pickItem("Analysis & planning");
        AppHarness.pickItem("Sector simulator");
        AppHarness.pickItem("Layer: best server band");
    }

    // 122
    @Test
    public void strictBandToggle() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300");
        simulator(a, "Strict band: OFF");
        String text = awaitSimulationText(a);
        assertTrue(text, text.contains("Phone picks: the network priorities (idle reselection)"));
        assertTrue(CoverageModel.strictBand);
    }

    // 123
    @Test
    public void carrierPriority() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300,6300");
        simulator(a, "Carrier priority");
        AppHarness.pickItem("B20 6300");
        AlertDialog d = dialog();
        field(d, "Priority 0-7 for 6300").setText("12");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String text = awaitSimulationText(a);
        assertTrue(text, text.contains("B20 6300      p7"));
        assertEquals(7, CoverageModel.indexByCell.get(6300));
        simulator(a, "Carrier priority");
        AppHarness.pickItem("B20 6300   priority 7  (changed)");
    }

    // 125
    @Test
    public void clearTheScenario() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300");
        simulator(a, "Clear the scenario");
        assertEquals("Scenario cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(CoverageModel.extraSites.isEmpty());
        assertNull(CoverageModel.lastResult);
    }

    // 119
    @Test
    public void bestSettingSearch() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300");
        AlertDialog editor = editFirstCell(a);
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(dialog()).getTitle()).startsWith("Best setting for"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        AlertDialog best = dialog();
        String message = String.valueOf(shadowOf(best).getMessage());
        assertTrue(message, message.startsWith("Best setting found for NEW 1") && message.contains("tilt 4.0 -> 2.0"));
        // The antenna is named by its azimuth before the search.
        assertTrue(message, message.matches("(?s)Best setting found for NEW 1 az (\\d+)[^\\n]*:\\n  azimuth \\1 -> .*"));
        best.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitSimulationText(a);
        assertEquals(2.0, ((double[]) CoverageModel.antennaParams.values().iterator().next())[2], 0.0);
    }

    // 124
    @Test
    public void pickTheCarrierToSimulate() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        placeTower(a, "1300,6300");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Simulate which carrier?", String.valueOf(shadowOf(dialog()).getTitle()));
        AppHarness.pickItem("6300");
        assertEquals(6300, CoverageModel.bandFilter);
        simulator(a, "Run the simulation");
        String text = awaitSimulationText(a);
        assertTrue(text, text.contains("(0 cells before, 3 after)") && !text.contains("B3 1300"));
    }

    // 126
    @Test
    public void copyTheSimulationText() throws Exception {
        MainActivity a = AppHarness.startEnglish();
        String text = placeTower(a, "1300");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
