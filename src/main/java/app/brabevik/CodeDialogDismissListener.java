package app.brabevik;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.EditText;

import com.example.brabevik.MainActivity;

import java.util.Locale;

import m.Intrinsics;
import m.m_2;
import s.r_2;

/**
 * Runs when the code dialog closes. It stops the repeating tick, then stores the entered code if
 * there is one.
 */
public final class CodeDialogDismissListener implements DialogInterface.OnDismissListener {
    public final m.j_2 running;
    public final Handler handler;
    public final m_2 tick;
    public final EditText codeInput;
    public final MainActivity activity;

    public CodeDialogDismissListener(m.j_2 running, Handler handler, m_2 tick, EditText codeInput, MainActivity activity) {
        this.running = running;
        this.handler = handler;
        this.tick = tick;
        this.codeInput = codeInput;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int state = MainActivity.INITIAL_STATE;
        m.j_2 running = this.running;
        Intrinsics.e(running, "$running");
        Handler handler = this.handler;
        Intrinsics.e(handler, "$h");
        m_2 tick = this.tick;
        Intrinsics.e(tick, "$tick");
        EditText editText = this.codeInput;
        Intrinsics.e(editText, "$codeInput");
        MainActivity activity = this.activity;
        Intrinsics.e(activity, "this$0");
        // The tick is stopped before the input is read. It therefore stops even when nothing gets
        // stored.
        running.a = false;
        Object tickRunnable = tick.b;
        if (tickRunnable == null) {
            Intrinsics.g("tick");
            throw null;
        }
        // Takes pending posts of the tick runnable off the handler, so it no longer fires after
        // the dialog is gone.
        handler.removeCallbacks((Runnable) tickRunnable);
        String trim = s.j_2.V(editText.getText().toString()).toString();
        if (true ^ r_2.k(trim)) {
            SharedPreferences.Editor edit = activity.getSharedPreferences("brabevik", 0).edit();
            String trim2 = s.j_2.V(trim).toString();
            // Locale.ROOT makes upper-casing ignore the device language, so the same code is
            // stored on every device.
            Locale locale = Locale.ROOT;
            String upperCase = trim2.toUpperCase(locale);
            Intrinsics.d(upperCase, "toUpperCase(...)");
            // apply() writes in the background. The value lives under "duallive_code" in the
            // "brabevik" preferences.
            edit.putString("duallive_code", upperCase).apply();
        }
    }
}
