/*
 * Turns each value passed to invoke into feedback on the main activity, chosen by kind. Kinds 0
 * and 2 toast a non-null string, short and long. Kind 1 toasts a string that may be null. Kind 3
 * opens an "APN repair" dialog, with an Arabic OK label when CellAnalysis2.arabicUi is set. Any
 * other kind takes a SignalSample2 and sets the activity's hasPermission flag.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

/**
 * One handler class serves five callbacks: kind picks the branch, and every branch returns the
 * same Unit.INSTANCE value.
 */
public final class MessageHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final MainActivity activity;

    public MessageHandler(int kind, MainActivity activity) {
        // super(1) gives the Kotlin Lambda base an arity of one, matching the single-argument
        // invoke.
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "s");
                Toast.makeText(this.activity, text, Toast.LENGTH_SHORT)
                        .show();
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                String text = (String) value;
                String shown = text;
                // Kind 1 is the only branch that accepts null. A null message becomes the fallback
                // text instead of failing a not-null check like the other string branches.
                if (text == null) {
                    shown = "Call test done.";
                }

                Toast.makeText(this.activity, shown, Toast.LENGTH_LONG)
                        .show();
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                String text = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                Toast.makeText(this.activity, text, Toast.LENGTH_LONG)
                        .show();
                return kotlin.Unit.INSTANCE;
            }
            case 3: {
                String msg = (String) value;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(msg, "msg");
                (new AlertDialog.Builder(this.activity))
                        .setTitle("APN repair")
                        .setMessage(msg.concat(
                                "\n\nWait 10 seconds, turn Wi-Fi off and check for 4G data."))
                        .setPositiveButton(CellAnalysis2.arabicUi ? "حسناً" : "OK",
                                null)
                        .show();
                return kotlin.Unit.INSTANCE;
            }
            default:
                // Every kind outside 0 to 3 lands here. The sample is only null-checked; its
                // content is never read before the flag is set.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter((SignalSample2) value, "it");
                this.activity.hasPermission = true;
                return kotlin.Unit.INSTANCE;
        }
    }
}
