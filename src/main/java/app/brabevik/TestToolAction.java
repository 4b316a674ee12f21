package app.brabevik;

import android.widget.Toast;

import com.example.brabevik.MainActivity;

/**
 * Test-tools menu item "Signalling (RRC, root) with REC": flips the "sig_rec" setting from the
 * state the menu showed. With it on, starting REC also starts the root signalling capture, and
 * stopping REC stops it.
 */
public final class TestToolAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final boolean enabled;

    public TestToolAction(MainActivity activity, boolean enabled) {
        super(0);
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "this$0");
        boolean on = !this.enabled;
        activity.getSharedPreferences("brabevik", 0).edit().putBoolean("sig_rec", on).apply();
        // A recording already running keeps its current capture state; the setting applies
        // from the next REC start.
        Toast.makeText(activity, on ? "Signalling with REC: ON (from the next REC start, root needed)" : "Signalling with REC: OFF", Toast.LENGTH_LONG).show();
        return kotlin.Unit.INSTANCE;
    }
}
