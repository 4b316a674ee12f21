package app.brabevik;

import android.net.Uri;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Runnable whose job is chosen by kind; first and second hold what that kind captured:
 * 3 hands a worker's text to its result callback (on the UI thread), 4 activates a licence key
 * (on its own thread), 5 sends a small test file to the user's Drive web app (on its own thread).
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3: {
                kotlin.jvm.functions.Function1 done = (kotlin.jvm.functions.Function1) this.first;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(done, "$done");
                String text = (String) this.second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "$text");
                done.invoke(text);
                return;
            }
            case 4: {
                final MainActivity activity = (MainActivity) this.first;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                String code = (String) this.second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "$code");
                // The key is only accepted through the licence server's answer: LicenseActivator
                // stores the key and the state only when the server confirms it.
                String message;
                try {
                    LicenseStateResult result = (LicenseStateResult) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new LicenseActivator(activity, null, code));
                    if (result.flag) {
                        message = "License activated.";
                    } else {
                        message = "Activation failed: the license server did not confirm this key.";
                    }
                } catch (Exception e) {
                    String reason = e.getMessage();
                    message = "Activation failed: " + (reason != null ? reason : e.getClass().getSimpleName());
                }
                final String shown = message;
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, shown, Toast.LENGTH_LONG).show();
                    // Menus and labels that show the licence state are rebuilt from the new state.
                    activity.refreshViews();
                });
                return;
            }
            case 5:
            default: {
                Object host = this.first;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "$rp");
                MainActivity activity = (MainActivity) this.second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
                // The URL and token were saved just before this thread started, so the upload
                // reads the settings the user has just entered.
                String name = "brabevik_test.csv";
                StatusMessage result;
                try {
                    File file = new File(activity.getCacheDir(), name);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                        out.write(("time,note\n" + now + ",BrabeVik Drive upload test\n").getBytes(kotlin.text.Charsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    result = CellAnalysis2.uploadPartToDrive(activity, Uri.fromFile(file).toString(), name);
                } catch (Exception e) {
                    String reason = e.getMessage();
                    result = new StatusMessage(false, reason != null ? reason : e.getClass().getSimpleName(), 1);
                }
                String retry;
                if (result.ok) {
                    // Recordings whose upload failed earlier wait in the pending list; they go up
                    // with the next recording upload.
                    List pending = CellAnalysis2.pendingUploads(activity);
                    retry = pending.isEmpty() ? "" : "\n\nWaiting uploads: " + pending.size() + " (sent with the next recording upload).";
                } else {
                    retry = "\n\nCheck the web app URL and the token, then try again.";
                }
                // UiDispatch kind 2 shows "Test OK" or "Test failed" with the result text and
                // the note appended.
                activity.runOnUiThread(new UiDispatch(activity, result, retry, 2));
                return;
            }
        }
    }
}
