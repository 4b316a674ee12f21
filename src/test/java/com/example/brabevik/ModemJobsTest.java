package com.example.brabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

/** Jobs 97-108: modem locks and root tools, on the rooted-shell stand-in stubs/su. */
@RunWith(RobolectricTestRunner.class)
public class ModemJobsTest {
    private static final File SU_STATE = new File(System.getenv().getOrDefault("SU_STUB_STATE", "target/su-state"));

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        deleteTree(SU_STATE);
        SU_STATE.mkdirs();
        File lib = new File("target/native-lib").getAbsoluteFile();
        lib.mkdirs();
        new File(lib, "libnmdiag.so").createNewFile();
        new File(lib, "libnmshim.so").createNewFile();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        activity = AppHarness.start();
    }

    // ---------------------------------------------------------------- job 97

    @Test
    public void allowedNetworkTypesAreSetThroughCmdPhone() throws Exception {
        Dialog lock = openLockDialog();
        TextView status = status(lock);
        click(lock, "4G only");
        click(lock, "Apply");
        waitFor(() -> status.getText().toString().contains("completed"));
        assertEquals("4G only: Set allowed network types completed", status.getText().toString());
        assertTrue(suState().contains("\"0\": \"1000001000000000000\""));
    }

    // ---------------------------------------------------------------- helpers

    /** The top bar's Lock button, behind the licence gate, opens the lock dialog; its status is read first. */
    private Dialog openLockDialog() throws Exception {
        click(activity.getWindow().getDecorView(), "Lock");
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        TextView status = status(d);
        waitFor(() -> status.getText().toString().startsWith("Network types"));
        return d;
    }

    private static TextView status(Dialog d) {
        TextView[] found = new TextView[1];
        walk(d.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).isTextSelectable()) {
                found[0] = (TextView) v;
            }
        });
        return found[0];
    }

    private static void click(Dialog d, String text) {
        click(d.getWindow().getDecorView(), text);
    }

    private static void click(View root, String text) {
        View[] found = new View[1];
        walk(root, v -> {
            if (found[0] == null && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
                found[0] = v;
            }
        });
        assertNotNull("no view with text " + text, found[0]);
        found[0].performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void walk(View v, java.util.function.Consumer<View> visit) {
        visit.accept(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), visit);
            }
        }
    }

    private static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String suState() throws Exception {
        return new String(Files.readAllBytes(new File(SU_STATE, "state.json").toPath()), StandardCharsets.UTF_8);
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
}
