/*
 * Handles four actions chosen by mode: 0 unlocks the cell, 1 unlocks the 5G cell, 2 restores, and
 * any other value restores 5G bands. Each branch marks the cell list busy, puts a progress text in
 * the status view and starts a worker. The worker pairs the task (MenuTask 0 or 1, or
 * ActionDialogHandler 28 or 29) with a TextUpdater (variant 7, 9, 3 or 5) built on the same status
 * view and list.
 */
package app.brabevik;

import android.view.View;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/** Unlock-cell and restore-band buttons. */
public final class UnlockClickListener implements View.OnClickListener {
    /**
     * Any value other than 0, 1 and 2 takes the restore-5G-bands branch.
     */
    public final int mode;
    public final TextView statusView;
    public final MainActivity activity;
    public final List allCells;

    public UnlockClickListener(TextView unlockStatusView, MainActivity receiver, List list, int i) {
        this.mode = i;
        this.statusView = unlockStatusView;
        this.activity = receiver;
        this.allCells = list;
    }

    @Override
    public final void onClick(View view) {
        List allCells = this.allCells;
        MainActivity activity = this.activity;
        TextView statusView = this.statusView;
        switch (this.mode) {
            case 0:
                int i = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(statusView, "$status");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(allCells, "$all");
                // Busy is set before startWorker is called, so the list is already marked when the
                // task begins.
                MainActivity.setBusy(allCells, true);
                statusView.setText("Unlocking cell\u2026");
                activity.startWorker(new MenuTask(0, activity), new TextUpdater(statusView, allCells, 7));
                return;
            case 1:
                int i2 = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(statusView, "$status");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(allCells, "$all");
                MainActivity.setBusy(allCells, true);
                statusView.setText("Unlocking 5G cell\u2026");
                activity.startWorker(new MenuTask(1, activity), new TextUpdater(statusView, allCells, 9));
                return;
            case 2:
                int i3 = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(statusView, "$status");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(allCells, "$all");
                MainActivity.setBusy(allCells, true);
                statusView.setText("Restoring\u2026");
                activity.startWorker(new ActionDialogHandler(28, activity), new TextUpdater(statusView, allCells, 3));
                return;
            default:
                int i4 = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(statusView, "$status");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(allCells, "$all");
                MainActivity.setBusy(allCells, true);
                statusView.setText("Restoring 5G bands\u2026");
                activity.startWorker(new ActionDialogHandler(29, activity), new TextUpdater(statusView, allCells, 5));
                return;
        }
    }
}
