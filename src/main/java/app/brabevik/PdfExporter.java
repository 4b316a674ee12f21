/*
 * Saves a byte array as a PDF in the shared Downloads collection through MediaStore, and holds a
 * US-locale timestamp pattern.
 */
package app.brabevik;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.io.CloseableKt;

public final class PdfExporter {
    /**
     * The pattern yields only digits and one underscore, and Locale.US keeps those digits ASCII.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Creates a PDF entry under Downloads/BrabeVik through MediaStore and writes data into it.
     * Returns the new content URI, or null when the insert fails.
     */
    public static final Uri saveToDownloads(Context context, String fileName, byte[] data) throws IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_display_name", fileName);
        contentValues.put("mime_type", "application/pdf");
        contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/BrabeVik");
        Uri insert = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        if (insert != null) {
            OutputStream openOutputStream = context.getContentResolver().openOutputStream(insert);
            // If the resolver returns no stream, the URI is still returned with nothing written to
            // it.
            if (openOutputStream != null) {
                try {
                    openOutputStream.write(data);
                } catch (Throwable th) {
                    try {
                        // A failed write closes the stream and deletes the new entry so no empty
                        // download remains, and then the original error is rethrown.
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(openOutputStream, th);
                        context.getContentResolver().delete(insert, null, null);
                    }
                }
                CloseableKt.closeFinally(openOutputStream, null);
            }
        } else {
            insert = null;
        }
        return insert;
    }
}
