package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.brabevik.CellMonitor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Issue 9: live monitoring and recording on the fed cell. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /** Job 2: START REC, a few polls, STOP REC; the recording holds the fed cell under its own header. */
    @Test
    public void recordTripWritesTheFedCellUnderItsHeader() throws Exception {
        MainActivity act = AppHarness.start();
        AppHarness.findByText(act.getWindow().getDecorView(), "START REC").performClick();
        AppHarness.idle(5);
        CellMonitor m = CellMonitor.getInstance(act);
        Uri uri = m.uri;
        assertNotNull(uri);
        TextView rec = (TextView) AppHarness.findByText(act.getWindow().getDecorView(), "STOP REC");
        assertNotNull(rec);
        rec.performClick();
        AppHarness.idle(1);
        assertEquals("START REC", rec.getText().toString());
        String text;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] lines = text.split("\n");
        assertEquals(MainActivity.CSV_HEADER, lines[0]);
        java.util.List<String> header = java.util.Arrays.asList(lines[0].split(",", -1));
        int cells = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] row = lines[i].split(",", -1);
            assertEquals(lines[i], header.size(), row.length);
            if (row[header.indexOf("pci")].equals(String.valueOf(AppHarness.PCI))) {
                cells++;
                assertEquals(lines[i], String.valueOf(AppHarness.EARFCN), row[header.indexOf("arfcn")]);
                assertEquals(lines[i], String.valueOf(AppHarness.RSRP), row[header.indexOf("rsrp")]);
                assertEquals(lines[i], "242", row[header.indexOf("mcc")]);
                assertTrue(lines[i], row[header.indexOf("lat")].startsWith("59.91"));
            }
        }
        assertTrue(text, cells >= 2);
    }
}
