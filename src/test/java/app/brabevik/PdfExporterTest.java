package app.brabevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PdfExporterTest {
    @Test
    public void savesTheBytesUnderDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] pdf = "%PDF-1.4 report".getBytes("US-ASCII");
        Uri uri = PdfExporter.saveToDownloads(context, "report.pdf", pdf);
        assertNotNull(uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }
}
