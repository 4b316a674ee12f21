/*
 * Runnable that calls back into MainActivity on whichever thread runs it: action 0 opens the
 * problem-finder menu, and every other value refreshes the signal controls.
 */
package app.brabevik;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(int action, MainActivity mainActivity) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0: {
                int initialState = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.showProblemFinderMenu();
                return;
            }
            // Any code other than 0, not just 1, reaches updateSignalControls.
            default: {
                int initialState = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.updateSignalControls();
                return;
            }
        }
    }
}
