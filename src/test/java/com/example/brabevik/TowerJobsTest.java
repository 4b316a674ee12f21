package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.brabevik.CellMonitor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Jobs 46-53: towers, reached from the main menu's "Towers" entry. */
@RunWith(RobolectricTestRunner.class)
public class TowerJobsTest {

    /** The person has chosen the English interface in the settings. */
    private static MainActivity start() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("brabevik", 0).edit().putString("ui_lang", "en").commit();
        return AppHarness.start();
    }

    /** Opens the main menu with the top bar's menu button, then "Towers". */
    private static void openTowers(MainActivity activity) {
        Button menu = findButton(activity.getWindow().getDecorView(), "\u2630");
        menu.performClick();
        ShadowLooper.idleMainLooper();
        clickItem("Towers");
    }

    /** Taps the item of the latest list dialog whose label starts with the given text. */
    private static void clickItem(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).startsWith(label)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(adapter.getItem(i)).append(" | ");
        }
        throw new AssertionError("no item " + label + " in " + all);
    }

    private static Button findButton(android.view.View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Hands the picker's pending request a file with the given content, as a person picks it. */
    private static void pick(MainActivity activity, String fileName, byte[] content) throws Exception {
        File f = new File(activity.getCacheDir(), fileName);
        Files.write(f.toPath(), content);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Waits (bounded) for a toast from a background worker. */
    private static String waitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static String sitesFile(MainActivity activity) throws Exception {
        File f = new File(activity.getFilesDir(), "sites.csv");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void job46_importTowersCsv() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Import towers");
        String csv = "name,lat,lon,azimuth,beamwidth\nOslo_A,59.9140,10.7520,30,65\nOslo_B,59.9140,10.7520,150,65\n";
        pick(activity, "towers.csv", csv.getBytes(StandardCharsets.UTF_8));
        assertEquals("2 sites imported", waitToast());
        assertEquals(csv, sitesFile(activity));
        assertEquals(2, activity.monitor.sites.size());
    }

    @Test
    public void job46_importTowersGeoJson() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Import towers");
        String json = "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.7520,59.9140]},"
                + "\"properties\":{\"name\":\"Oslo\",\"description\":\"az 120\"}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.8000,59.9500]},"
                + "\"properties\":{\"name\":\"Grorud\"}}]}";
        pick(activity, "towers.geojson", json.getBytes(StandardCharsets.UTF_8));
        assertEquals("2 sites imported", waitToast());
        String saved = sitesFile(activity);
        assertTrue(saved, saved.contains("\nOslo,59.914000,10.752000,120,65,"));
        assertTrue(saved, saved.contains("\nGrorud,59.950000,10.800000,,65,"));
    }

    @Test
    public void job46_fileWithNoRowsImportsNothing() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Import towers");
        pick(activity, "empty.csv", "name,lat,lon\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("No sites found in empty.csv", waitToast());
        assertEquals(null, sitesFile(activity));
    }

    /** A finger tap on the middle of the map, then the gesture detector's single-tap wait. */
    private static void tapMap(MainActivity activity, float dx, float dy) {
        android.view.View map = activity.mapView;
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void type(AlertDialog dialog, String hint, String text) {
        EditText field = findField(dialog.getWindow().getDecorView(), hint);
        assertNotNull(hint, field);
        field.setText(text);
    }

    private static EditText findField(android.view.View root, String hint) {
        if (root instanceof EditText && ((EditText) root).getHint() != null
                && ((EditText) root).getHint().toString().startsWith(hint)) {
            return (EditText) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText f = findField(g.getChildAt(i), hint);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void job47_addTowerByTappingTheMap() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Add a tower");
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.VISIBLE, ((android.view.View) activity.mapView.getParent()).getVisibility());
        tapMap(activity, 0, 0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add a tower here", shadowOf(add).getTitle().toString());
        String where = shadowOf(add).getMessage().toString();
        type(add, "Name", "Majorstuen");
        type(add, "Azimuths", "0/120/240");
        type(add, "PCI", "287/288/289");
        type(add, "eNB", "49785");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Tower added (1 towers)", ShadowToast.getTextOfLatestToast());
        String[] latLon = where.split(", ");
        String saved = sitesFile(activity);
        String site = "\nMajorstuen," + latLon[0] + "," + latLon[1];
        assertTrue(saved, saved.contains(site + ",0,65,287,,,49785,1,250,\n"));
        assertTrue(saved, saved.contains(site + ",120,65,288,,,49785,2,250,\n"));
        assertTrue(saved, saved.contains(site + ",240,65,289,,,49785,3,250,\n"));
    }

    /** Every view of the given class under root, in view order. */
    private static <T extends android.view.View> java.util.List<T> all(android.view.View root, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(all(g.getChildAt(i), type));
            }
        }
        return out;
    }

    /** The map tab, then a tap where the given position shows on the map. */
    private static void tapMapAt(MainActivity activity, double lat, double lon) {
        findButton(activity.getWindow().getDecorView(), "Map").performClick();
        ShadowLooper.idleMainLooper();
        android.graphics.Point p = activity.mapView.getProjection().toPixels(new org.osmdroid.util.GeoPoint(lat, lon), null);
        tapMap(activity, p.x - activity.mapView.getWidth() / 2f, p.y - activity.mapView.getHeight() / 2f);
    }

    @Test
    public void job48_editThenDeleteATower() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth,beamwidth\nFrogner,59.9139,10.7522,0,65\nFrogner,59.9139,10.7522,120,65\n"
                        .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        tapMapAt(activity, 59.9139, 10.7522);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Frogner", shadowOf(edit).getTitle().toString());
        android.view.View form = edit.getWindow().getDecorView();
        type(edit, "Tower height", "12");
        type(edit, "Azimuth", "10");
        Button removeSecond = null;
        for (Button b : all(form, Button.class)) {
            if ("\u2715".contentEquals(b.getText())) {
                removeSecond = b;
            }
        }
        removeSecond.performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(toCsvHeader() + "Frogner,59.913900,10.752200,10,65,,,,,,250,12\n", sitesFile(activity));

        tapMapAt(activity, 59.9139, 10.7522);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Frogner", shadowOf(again).getTitle().toString());
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(toCsvHeader(), sitesFile(activity));
        assertTrue(activity.monitor.sites.isEmpty());
    }

    private static String toCsvHeader() {
        return "name,lat,lon,azimuth,beamwidth,pci,earfcn,ci,enb,cell,radius,height\n";
    }

    /** REC on the top bar, then some seconds on the fed cell and GPS fix. */
    private static void recordTrip(MainActivity activity, int seconds) throws InterruptedException {
        findButton(activity.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(seconds);
    }

    @Test
    public void job49_unknownCellsToTheSitesFile() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Unknown cells -> sites file (0)");
        assertEquals("No unknown cell yet: record a trip first", ShadowToast.getTextOfLatestToast());

        recordTrip(activity, 4);
        openTowers(activity);
        clickItem("Unknown cells -> sites file (1)");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add 1 unknown cells?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 cells added to the sites", ShadowToast.getTextOfLatestToast());
        String saved = sitesFile(activity);
        assertTrue(saved, saved.startsWith(toCsvHeader() + "Unknown eNB 107187-1,59.91"));
        assertTrue(saved, saved.endsWith(",,65,123,1300,27439873,107187,1\n"));
        assertEquals(1, activity.monitor.sites.size());
    }

    @Test
    public void job50_fillMissingPciFromARecording() throws Exception {
        // A tower about 1 km north, named with its site code (the eNB of the fed cell), no PCIs yet.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nOSL_107187,59.9229,10.7522,0\nOSL_107187,59.9229,10.7522,180\n"
                        .getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Fill missing PCI/CI from recording (0)");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nothing to fill yet"));

        recordTrip(activity, 12);
        openTowers(activity);
        clickItem("Fill missing PCI/CI from recording (1)");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fill 1 sites with PCI/CI/eNB?", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 sites filled in", ShadowToast.getTextOfLatestToast());
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fill PCI/CI - what happened", shadowOf(report).getTitle().toString());
        String what = AppHarness.texts(report.getWindow().getDecorView()).toString();
        assertTrue(what, what.contains("OSL_107187:\n  \u2713 az 180\u00b0: PCI 123 (100% of "));
        assertEquals(toCsvHeader() + "OSL_107187,59.922900,10.752200,0,65,,,,,,250,\n"
                + "OSL_107187,59.922900,10.752200,180,65,123,1300,27439873,107187,1,250,\n", sitesFile(activity));
    }

    /** The text of a file the app saved in Downloads/BrabeVik (MediaStore), found by its name. */
    private static String readDownload(String name) throws Exception {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.net.Uri table = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (android.database.Cursor c = resolver.query(table, new String[]{"_id", "_display_name"}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Robolectric's fake media provider adds the type's extension once more.
                if (c.getString(1).startsWith(name)) {
                    try (java.io.InputStream in = resolver.openInputStream(android.content.ContentUris.withAppendedId(table, c.getLong(0)))) {
                        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void job51_saveTowersCsvToDownloads() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Save towers as CSV");
        assertEquals("Nothing to export.", ShadowToast.getTextOfLatestToast());

        Files.write(new File(activity.getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nFrogner,59.9139,10.7522,0\nFrogner,59.9139,10.7522,120\n".getBytes(StandardCharsets.UTF_8));
        activity = AppHarness.start();
        openTowers(activity);
        clickItem("Save towers as CSV");
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.matches("Saved: Downloads/BrabeVik/brabevik_sites_.+\\.csv"));
        assertEquals(toCsvHeader() + "Frogner,59.913900,10.752200,0,65,,,,,,250,\n"
                + "Frogner,59.913900,10.752200,120,65,,,,,,250,\n", readDownload(toast.substring("Saved: Downloads/BrabeVik/".length())));
    }

    @Test
    public void job52_sitesCsvHelp() throws Exception {
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Sites CSV format: help");
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tower sites CSV", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().contains("Required: lat, lon."));
    }

    @Test
    public void job53_removeAllTowers() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sites.csv").toPath(),
                "name,lat,lon,azimuth\nFrogner,59.9139,10.7522,0\nFrogner,59.9139,10.7522,120\n".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = start();
        openTowers(activity);
        clickItem("Remove all tower sites (2)");
        assertEquals("Tower sites removed", ShadowToast.getTextOfLatestToast());
        assertEquals(null, sitesFile(activity));
        openTowers(activity);
        clickItem("Remove all tower sites (0)");
    }
}
