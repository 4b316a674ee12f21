/*
 * Handles one button per action index. Actions 0 and 1 open the About dialog and the licence
 * dialog, the latter with a SurveyAction callback. Action 2 cycles signalling capture. It stops a
 * running capture, starts one when there is no stored error and no licence block, or otherwise
 * clears the error and resets. It then refreshes the message list and controls and schedules a
 * follow-up 2.5 s later. Action 3 resets the capture and refreshes the list.
 */
package app.brabevik;

import android.view.View;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/** Click listener whose action is chosen by index; the default runs the callback of a button pair. */
public final class ClickAction implements View.OnClickListener {
    /**
     * The target type must match the action: MainActivity for 0 to 3, and a kotlin.Pair otherwise.
     * A mismatch throws ClassCastException.
     */
    public ClickAction(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showAbout();
                return;
            }
            case 1: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showLicenseDialog(new SurveyAction(15, activity));
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) this.target;
                int state = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                SignallingCapture capture = SignallingCapture.INSTANCE;
                // Capturing is checked before the stored error, so a running capture is always
                // stopped first.
                if (SignallingCapture.capturing) {
                    capture.stopCapture();
                } else if (SignallingCapture.lastError == null) {
                    // A non-null block reason shows the licence dialog and returns before the list
                    // refresh.
                    if (activity.getLicenseBlockReason() != null) {
                        activity.showLicenseDialog(CommandTask.NOOP_B);
                        return;
                    }
                    // startCapture returns an error text or null; a non-null result is shown as a
                    // long toast.
                    String error = capture.startCapture(activity, null);
                    if (error != null) {
                        Toast.makeText(activity, error, 1).show();
                    }
                } else {
                    // lastError is checked again while holding the capture lock, so only one
                    // caller clears it and resets.
                    synchronized (capture) {
                        if (SignallingCapture.lastError != null) {
                            SignallingCapture.lastError = null;
                            SignallingCapture.reset();
                            SignallingCapture.statusText = "Off";
                        }
                    }
                }
                // Every path of action 2 except the licence return reaches this refresh.
                MessageListView sigView = activity.sigView;
                if (sigView != null) {
                    sigView.applyFilter();
                    activity.updateSignalControls();
                    View sigBtn = activity.sigBtn;
                    if (sigBtn != null) {
                        // Runs MainActivityTask 1 on sigBtn 2500 ms later.
                        sigBtn.postDelayed(new MainActivityTask(1, activity), 2500L);
                        return;
                    }
                    // Kotlin lateinit check: a null sigBtn throws
                    // UninitializedPropertyAccessException.
                    Intrinsics.throwUninitializedPropertyAccessException("sigBtn");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("sigView");
                throw null;
            }
            case 3: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                SignallingCapture.INSTANCE.reset();
                MessageListView sigView = activity.sigView;
                if (sigView != null) {
                    sigView.applyFilter();
                    activity.updateSignalControls();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("sigView");
                throw null;
            }
            default: {
                int state = MainActivity.INITIAL_STATE;
                // Only the second element, a Function0, is used; the first is ignored.
                kotlin.Pair btn = (kotlin.Pair) this.target;
                Intrinsics.checkNotNullParameter(btn, "$btn");
                ((kotlin.jvm.functions.Function0) btn.getSecond()).invoke();
                return;
            }
        }
    }

    public final int action;
    public final Object target;
}
