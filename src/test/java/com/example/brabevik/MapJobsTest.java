package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.brabevik.CellMonitor;
import app.brabevik.CoverageModel;
import app.brabevik.OverlayData;
import app.brabevik.SignalOverlay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs 14-27: the map, its buttons and the "Map layers" menu. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private MainActivity act;

    @Before
    public void setUp() {
        // The monitor and the layers are process-wide; each test starts as a fresh install.
        CellMonitor.instance = null;
        OverlayData.clear();
        CoverageModel.siteFilter = 0;
        app().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void start() throws InterruptedException {
        act = AppHarness.start();
    }

    // ---------- helpers: what a person touches ----------

    private List<View> visibleWithText(View v, String text, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleWithText(g.getChildAt(i), text, out);
        }
        return out;
    }

    /** Clicks the last visible view with this text (the map's own buttons come after the tab bar). */
    private void click(String text) {
        List<View> found = visibleWithText(act.getWindow().getDecorView(), text, new ArrayList<>());
        assertFalse("no visible \"" + text + "\"", found.isEmpty());
        found.get(found.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void tab(String name) {
        List<View> found = visibleWithText(act.getWindow().getDecorView(), name, new ArrayList<>());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The labels of a list dialog. */
    private static List<String> items(AlertDialog d) {
        ListView lv = d.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /** Taps the item of the latest list dialog whose label starts with the prefix. */
    private static void choose(String prefix) {
        AlertDialog d = dialog();
        List<String> labels = items(d);
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).startsWith(prefix)) {
                ListView lv = d.getListView();
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item \"" + prefix + "\" in " + labels);
    }

    /** The main menu (☰ on the top bar), then one item of each menu in turn. */
    private void menu(String... path) {
        click("\u2630");
        for (String p : path) choose(p);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Hands the picker the given files, as the system picker does. */
    private void pick(File... files) {
        Intent asked = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        if (files.length == 1) {
            data.setData(Uri.fromFile(files[0]));
        } else {
            ClipData clip = ClipData.newRawUri("files", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            data.setClipData(clip);
        }
        shadowOf(act).receiveResult(asked, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static File file(String name, String text) throws Exception {
        File f = new File(app().getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A recording in the app's own CSV format: a short drive east of the start point. */
    static File recording(String name, int rows) throws Exception {
        return recording(name, rows, -90);
    }

    private static File recording(String name, int rows, int rsrp0) throws Exception {
        StringBuilder sb = new StringBuilder(MainActivity.CSV_HEADER).append('\n');
        long t = 1765800000000L;
        for (int i = 0; i < rows; i++) {
            sb.append(t + i * 1000L).append(',').append(59.9139).append(',').append(10.7522 + i * 0.0004)
                    .append(",5,LTE,LTE,242,01,4100,27439873,123,1300,3,").append(rsrp0 - i).append(",-10,12,,,,\n");
        }
        return file(name, sb.toString());
    }

    /** The app's own tower file (sites.csv in its files folder) with one three-sector site. */
    private static void towers() throws Exception {
        String csv = "name,lat,lon,azimuth,beamwidth,pci,earfcn,ci,enb,cell,radius,height\n"
                + "OSL_001 A,59.914900,10.752200,0,65,123,1300,27439873,107187,1,800,30\n"
                + "OSL_001 B,59.914900,10.752200,120,65,124,1300,27439874,107187,2,800,30\n"
                + "OSL_001 C,59.914900,10.752200,240,65,125,1300,27439875,107187,3,800,30\n";
        Files.write(new File(app().getFilesDir(), "sites.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
    }

    /** Draws the map with all its overlays, as the screen does. */
    private void drawMap() {
        MapView map = act.mapView;
        Bitmap bmp = Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bmp));
    }

    /** A long press on the map at the given pixel. */
    private void longPress(float x, float y) {
        MapView map = act.mapView;
        long down = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long up = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private String settingsLabel(String prefix) {
        menu("Settings & system");
        for (String s : items(dialog())) {
            if (s.startsWith(prefix)) {
                dialog().dismiss();
                return s;
            }
        }
        throw new AssertionError(prefix);
    }

    // ---------- jobs ----------

    /** 14: the map button cycles map, satellite and topo; the satellite max zoom is a setting. */
    @Test
    public void basemapCycleAndSatelliteMaxZoom() throws Exception {
        start();
        tab("Map");
        click("Map");
        assertEquals("Satellite", toast());
        assertTrue(act.mapView.getTileProvider().getTileSource().name().contains("Sat"));
        click("Satellite");
        assertEquals("Topo", toast());
        click("Topo");
        assertEquals("Map", toast());
        assertEquals("Mapnik", act.mapView.getTileProvider().getTileSource().name());

        click("Map");
        menu("Settings & system", "Satellite max zoom");
        choose("19");
        assertEquals(19, app().getSharedPreferences("brabevik", 0).getInt("", 0));
        assertEquals(19, act.mapView.getTileProvider().getTileSource().getMaximumZoomLevel());
        assertEquals("Satellite max zoom: 19 (+3 overzoom)", settingsLabel("Satellite max zoom"));
    }

    /** 15: full-screen map hides the bars and shows the map; a second press brings them back. */
    @Test
    public void fullScreenMap() throws Exception {
        start();
        tab("Map");
        click("\u26f6");
        assertTrue(act.fullMap);
        assertTrue(visibleWithText(act.getWindow().getDecorView(), "START REC", new ArrayList<>()).isEmpty());
        assertEquals(View.VISIBLE, act.mapView.getVisibility());
        click("\u26f6");
        assertFalse(act.fullMap);
        assertFalse(visibleWithText(act.getWindow().getDecorView(), "START REC", new ArrayList<>()).isEmpty());
    }

    /** 16: a rotated map is turned north-up. */
    @Test
    public void northUp() throws Exception {
        start();
        tab("Map");
        act.mapView.setMapOrientation(45f);
        click("N\u2191");
        assertEquals(0f, act.mapView.getMapOrientation(), 0f);
        assertEquals("North is up", toast());
    }

    /** 17-19: heatmap shown, fed from two recordings, cleared. */
    @Test
    public void heatmapShowAddClear() throws Exception {
        start();
        menu("Map layers", "Coverage heatmap: show");
        assertTrue(act.mon.gpsReady);
        menu("Map layers");
        assertTrue(items(dialog()).contains("Coverage heatmap: hide"));
        dialog().dismiss();

        choose2("Heatmap: add recordings");
        pick(recording("drive1.csv", 5), recording("drive2.csv", 3));
        waitFor(() -> String.valueOf(toast()).startsWith("Heatmap:"));
        assertEquals("Heatmap: 8 points added", toast());
        assertFalse(act.mon.gridBins.isEmpty());
        assertEquals(1, act.currentTab);
        drawMap();

        menu("Map layers", "Heatmap: clear");
        assertTrue(act.mon.cellHistory.isEmpty());
        assertTrue(act.mon.gridBins.isEmpty());

        menu("Map layers", "Coverage heatmap: hide");
        assertFalse(act.mon.gpsReady);
    }

    private void choose2(String item) {
        menu("Map layers", item);
    }

    /** 18: a file with no rows adds nothing. */
    @Test
    public void heatmapEmptyFile() throws Exception {
        start();
        menu("Map layers", "Heatmap: add recordings");
        pick(file("empty.csv", MainActivity.CSV_HEADER + "\n"));
        waitFor(() -> String.valueOf(toast()).startsWith("Heatmap:"));
        assertEquals("Heatmap: 0 points added", toast());
    }

    /** 20: the sector-reach layer over the app's tower file. */
    @Test
    public void sectorReach() throws Exception {
        towers();
        start();
        assertEquals(3, act.mon.sites.size());
        menu("Map layers", "Sector reach: show");
        assertTrue(act.mon.enabled4);
        assertEquals(1, act.currentTab);
        assertNotNull(act.mon.result);
        drawMap();
        menu("Map layers", "Sector reach: hide");
        assertFalse(act.mon.enabled4);
    }

    /** 21: interference and antenna direction: nothing to draw without a track and towers. */
    @Test
    public void interferenceNothingToDraw() throws Exception {
        start();
        act.mon.cellRecords.clear();
        menu("Map layers", "Interference & antenna direction: show");
        assertEquals("Nothing to draw yet: record a track, and give your towers an azimuth and a PCI", toast());
    }

    /** 21: a recorded track 1 km south of a site: the sector its PCI belongs to is checked. */
    @Test
    public void interferenceAndAntennaDirection() throws Exception {
        // Two sectors of the fed cell's site (named by its eNB), no PCIs yet; the harness's fix is
        // 1 km south, served by PCI 123 with a good SINR.
        Files.write(new File(app().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nOSL_107187,59.9229,10.7522,0\nOSL_107187,59.9229,10.7522,180\n"
                        .getBytes(StandardCharsets.UTF_8));
        start();
        click("START REC");
        AppHarness.idle(12);
        click("STOP REC");
        assertFalse(act.mon.cellRecords.isEmpty());
        // The towers get their PCI from the recording, as a person does it.
        menu("Towers", "Fill missing PCI/CI from recording (1)");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 sites filled in", toast());

        menu("Map layers", "Interference & antenna direction: show");
        assertEquals("0 interference spots, 1 sectors checked (turn off from the menu)", toast());
        assertTrue(act.mon.autoPing);
        assertEquals(1, act.currentTab);
        app.brabevik.CellSpec site = act.mon.cachedSites.get(0);
        assertEquals("OSL_107187", site.name);
        // The harness's fix stands still: the track is one point, too few for a bearing estimate.
        assertEquals("1 samples 80 m - 3 km from the site; 0 of 1 sectors heard enough for a bearing, 0 off their azimuth.", site.note);
        app.brabevik.SectorSample sector = site.towers.get(0);
        assertEquals(123, sector.pci);
        assertEquals(180, sector.estimatedAzimuth);
        // On the map: the sector's azimuth arrow, labelled with its PCI and "?" (no estimate yet).
        MapView map = act.mapView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(map.getWidth(), 1), Math.max(map.getHeight(), 1), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        org.robolectric.shadows.ShadowLegacyCanvas drawn = org.robolectric.shadow.api.Shadow.extract(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) labels.add(drawn.getDrawnTextEvent(i).text);
        assertTrue(labels.toString(), labels.contains("PCI 123 ?"));
        menu("Map layers", "Interference & antenna direction: hide");
        assertFalse(act.mon.autoPing);
    }

    /** 22: the simulation layer's value kind steps RSRP, change, best band. */
    @Test
    public void simulationValueKind() throws Exception {
        start();
        menu("Map layers", "Simulation layer: off");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, CoverageModel.siteFilter);
        assertEquals("Map: RSRP  (green = better, red = worse)", toast());
        menu("Map layers", "Simulation layer: RSRP");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Map: change after - before  (green = better, red = worse)", toast());
        drawMap();
    }

    /** 23: the analysis layer is refused while no analysis has filled it. */
    @Test
    public void analysisLayerRefusedWhenEmpty() throws Exception {
        start();
        menu("Map layers", "Analysis layer: show last result");
        assertEquals("Run Before/after or Problem finder first", toast());
        assertFalse(OverlayData.loaded);
    }

    /** 23: after an analysis filled the layer, it is hidden and shown again from the menu and drawn on the map. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void analysisLayerShowHide() throws Exception {
        start();
        menu("Analysis & planning", "Worst cells");
        pick(recording("weak.csv", 30, -112));
        waitFor(() -> dialog() != null && dialog().isShowing());
        ShadowLooper.idleMainLooper();
        assertTrue(OverlayData.loaded);
        assertEquals("Worst cells", OverlayData.summary);
        dialog().dismiss();

        menu("Map layers", "Analysis layer (Worst cells): hide");
        assertFalse(OverlayData.loaded);
        menu("Map layers", "Analysis layer: show last result");
        assertTrue(OverlayData.loaded);

        tab("Map");
        act.mapView.getController().setZoom(17.0);
        // Centred on the drive, east of the live fix, so the location marker does not cover the square.
        act.mapView.getController().setCenter(new org.osmdroid.util.GeoPoint(59.9139, 10.7562));
        MapView map = act.mapView;
        Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bmp));
        int px = bmp.getPixel(map.getWidth() / 2, map.getHeight() / 2);
        assertTrue(Integer.toHexString(px), android.graphics.Color.red(px) > 150 && android.graphics.Color.green(px) < 120);

        menu("Map layers", "Analysis layer (Worst cells): hide");
        map.draw(new Canvas(bmp));
        px = bmp.getPixel(map.getWidth() / 2, map.getHeight() / 2);
        assertFalse(Integer.toHexString(px), android.graphics.Color.red(px) > 150 && android.graphics.Color.green(px) < 120);
    }

    /** 24: a route from a CSV is loaded onto the map, then cleared. */
    @Test
    public void predefinedRoute() throws Exception {
        start();
        menu("Map layers", "Predefined route: load");
        pick(recording("route.csv", 4));
        waitFor(() -> String.valueOf(toast()).startsWith("Route"));
        assertEquals("Route: 4 points", toast());
        assertEquals(4, act.mon.tickResults.size());
        drawMap();
        menu("Map layers", "Predefined route: clear");
        assertTrue(act.mon.tickResults.isEmpty());
    }

    /** 24: a file without coordinates is no route. */
    @Test
    public void predefinedRouteNotFound() throws Exception {
        start();
        menu("Map layers", "Predefined route: load");
        pick(file("notes.csv", "a,b\n1,2\n"));
        waitFor(() -> String.valueOf(toast()).startsWith("No route"));
        assertEquals("No route found in notes.csv", toast());
    }

    /** 25: a workspace is saved, restored after the screen changed, and deleted. */
    @Test
    public void workspaces() throws Exception {
        start();
        tab("Map");
        click("Map"); // satellite
        menu("Map layers", "Coverage heatmap: show");
        menu("Map layers", "Save current screen layout");
        AlertDialog save = dialog();
        findEdit(save).setText("Drive test");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(app().getSharedPreferences("brabevik_workspaces", 0).contains("Drive test"));

        click("Satellite"); // topo
        menu("Map layers", "Coverage heatmap: hide");
        tab("Live");
        menu("Map layers", "Load a saved workspace");
        choose("Drive test");
        assertEquals("Layout applied \"Drive test\"", toast());
        assertEquals(1, act.baseMap);
        assertEquals(1, act.currentTab);
        assertTrue(act.mon.gpsReady);

        menu("Map layers", "Load a saved workspace");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        choose("Drive test");
        assertEquals("Deleted \"Drive test\"", toast());
        assertTrue(act.getWorkspaceNames().isEmpty());
    }

    /** 25: a workspace saved with sector reach on shows the layer again after the app was restarted. */
    @Test
    public void workspaceSectorReachAfterRestart() throws Exception {
        towers();
        start();
        menu("Map layers", "Sector reach: show");
        menu("Map layers", "Save current screen layout");
        findEdit(dialog()).setText("Reach");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        act.finish();
        CellMonitor.instance = null;
        start();
        assertFalse(act.mon.enabled4);
        menu("Map layers", "Load a saved workspace");
        choose("Reach");
        assertTrue(act.mon.enabled4);
        assertNotNull(act.mon.result);
        drawMap();
    }

    private static EditText findEdit(AlertDialog d) {
        List<EditText> out = new ArrayList<>();
        collectEdits(d.getWindow().getDecorView(), out);
        return out.get(0);
    }

    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** 25: a layout needs a name. */
    @Test
    public void workspaceNeedsName() throws Exception {
        start();
        menu("Map layers", "Save current screen layout");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Give the layout a name.", toast());
        assertTrue(act.getWorkspaceNames().isEmpty());
    }

    /** 26: measure buttons shown from the settings, two long presses give a distance, Clear empties it. */
    @Test
    public void measureTool() throws Exception {
        start();
        menu("Settings & system", "Measure tool: show the buttons");
        assertEquals("Measure buttons shown", toast());
        tab("Map");
        click("Measure");
        assertTrue(act.darkTheme);
        int w = act.mapView.getWidth();
        int h = act.mapView.getHeight();
        longPress(w * 0.25f, h * 0.5f);
        longPress(w * 0.75f, h * 0.5f);
        assertEquals(2, act.cellList.size());
        assertEquals(act.measureRoute(), toast());
        assertTrue(toast(), toast().endsWith(" m") || toast().endsWith(" km"));
        click("Clear");
        assertTrue(act.cellList.isEmpty());
        assertEquals(null, act.trackOverlay);
    }

    /** 27: the marker size is a setting that the map markers read. */
    @Test
    public void markerSize() throws Exception {
        towers();
        start();
        menu("Settings & system", "Marker size: 100%");
        choose("50%");
        assertEquals(50, app().getSharedPreferences("brabevik", 0).getInt("marker_pct", 0));
        assertEquals("Marker size: 50%", settingsLabel("Marker size"));
        tab("Map");
        drawMap();
        for (Object o : act.mapView.getOverlays()) {
            if (o instanceof SignalOverlay) assertEquals(0.5f, ((SignalOverlay) o).scale, 0f);
        }
    }
}
