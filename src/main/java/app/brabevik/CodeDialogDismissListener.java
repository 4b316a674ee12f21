/*
 * Runs when the code-entry dialog closes: it stops the repeating tick by clearing the shared
 * running flag and removing the tick runnable from the handler, then saves the typed code. The
 * flag, handler and tick holder are shared with the code that set up the dialog, so clearing them
 * here is what halts its timer. Nothing is saved for empty or whitespace-only input.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.EditText;

import com.example.brabevik.MainActivity;

import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class CodeDialogDismissListener implements DialogInterface.OnDismissListener {
    public final Ref.BooleanRef running;
    public final Handler handler;
    public final Ref.ObjectRef tick;
    public final EditText codeInput;
    public final MainActivity activity;

    public CodeDialogDismissListener(Ref.BooleanRef running, Handler handler, Ref.ObjectRef tick, EditText codeInput, MainActivity activity) {
        this.running = running;
        this.handler = handler;
        this.tick = tick;
        this.codeInput = codeInput;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int state = MainActivity.INITIAL_STATE;
        Ref.BooleanRef running = this.running;
        Intrinsics.checkNotNullParameter(running, "$running");
        Handler handler = this.handler;
        Intrinsics.checkNotNullParameter(handler, "$h");
        Ref.ObjectRef tick = this.tick;
        Intrinsics.checkNotNullParameter(tick, "$tick");
        EditText editText = this.codeInput;
        Intrinsics.checkNotNullParameter(editText, "$codeInput");
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // removeCallbacks only drops posts still queued on the handler; the shared flag is set
        // false first as a separate signal to any code that reads it.
        running.element = false;
        Object tickRunnable = tick.element;
        // If the tick holder was never filled, dismissal throws
        // UninitializedPropertyAccessException and the code is not saved.
        if (tickRunnable == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tick");
            throw null;
        }
        handler.removeCallbacks((Runnable) tickRunnable);
        String trim = StringsKt.trim(editText.getText().toString()).toString();
        // Blank input leaves any previously stored code untouched rather than overwriting it with
        // an empty value.
        if (true ^ StringsKt.isBlank(trim)) {
            SharedPreferences.Editor edit = activity.getSharedPreferences("brabevik", 0).edit();
            String trim2 = StringsKt.trim(trim).toString();
            Locale locale = Locale.ROOT;
            // Locale.ROOT keeps upper-casing independent of the device language, so for example a
            // lowercase i always becomes I.
            String upperCase = trim2.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            // apply() writes in the background. The value lives under "duallive_code" in the
            // "brabevik" preferences.
            edit.putString("duallive_code", upperCase).apply();
        }
    }
}
