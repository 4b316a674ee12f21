package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/**
 * The start: launches MainActivity as Android would, lets the monitor poll the fed cell and fix,
 * writes target/start.png (live view) and target/start-map.png (map tab) and prints the texts on
 * screen. README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStartTest {
    @Test
    public void startsOnTheLiveViewWithTheFedCell() throws Exception {
        MainActivity activity = AppHarness.start();
        View root = activity.getWindow().getDecorView();
        AppHarness.screenshot(root, new File("target/start.png"));
        List<String> texts = AppHarness.texts(root);
        System.out.println("Texts on screen:");
        for (String t : texts) {
            System.out.println("  " + t);
        }
        String all = String.join("\n", texts);
        assertTrue(all, all.contains(String.valueOf(AppHarness.RSRP)));
        assertTrue(all, all.contains("PCI " + AppHarness.PCI));
        assertTrue(all, all.contains("EARFCN " + AppHarness.EARFCN));
        // The status line shows the serving cell's reading and follows the next one.
        assertTrue(all, texts.contains("LTE PCI 123  RSRP -95 dBm  SINR 12 dB"));
        AppHarness.cells(AppHarness.lte(126, AppHarness.EARFCN, -84, true));
        AppHarness.idle(2);
        texts = AppHarness.texts(root);
        assertTrue(texts.toString(), texts.contains("LTE PCI 126  RSRP -84 dBm  SINR 12 dB"));

        // The map tab: osmdroid's MapView (no tiles offline) under the app's overlays.
        activity.selectTab(1);
        AppHarness.idle(1);
        AppHarness.screenshot(root, new File("target/start-map.png"));
        assertEquals(View.VISIBLE, activity.mapView.getVisibility());
        assertTrue(activity.mapView.isShown());
    }

    @Test
    public void mainMenuOpensWithItsItems() throws Exception {
        MainActivity activity = AppHarness.start();
        View root = activity.getWindow().getDecorView();
        View menuButton = AppHarness.findByText(root, "\u2630");
        menuButton.performClick();
        AppHarness.idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        CharSequence[] items = shadowOf(dialog).getItems();
        List<String> shown = AppHarness.texts(dialog.getWindow().getDecorView());
        System.out.println("Main menu: " + shown);
        assertEquals(7, items.length);
        for (CharSequence item : items) {
            assertTrue(item + " not shown in " + shown, shown.contains(item.toString()));
        }
    }

    @Test
    public void grantingLocationWithoutNotificationsRestartsTheFixes() throws Exception {
        MainActivity activity = AppHarness.start();
        String[] asked = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.POST_NOTIFICATIONS};
        activity.onRequestPermissionsResult(1, asked, new int[]{0, 0, -1});
        // The location listener is registered again at once, not at the next 30 s check.
        assertEquals(android.os.SystemClock.elapsedRealtime(), activity.mon.lastLocationTime);
    }
}
