package com.example.brabevik;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: launches MainActivity as Android would, lets the monitor poll the fed cell and fix,
 * writes target/start.png and prints the texts on screen. README: mvn -B test -Dtest=AppStartTest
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
        assertTrue(all, all.contains(String.valueOf(AppHarness.PCI)));
    }
}
