package app.brabevik;

import android.content.DialogInterface;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode 0 starts the 5G lock with task kind 2 and updater kind 4. Any other mode uses kinds 1 and
 * 2.
 */
public final class BandLockListener implements DialogInterface.OnClickListener {
    public final TextView status;
    public final MainActivity activity;
    public final List all;
    public final List bands;
    public final int mode;

    public BandLockListener(int mode, TextView status, MainActivity a, ArrayList bands,
                            List all) { this.mode = mode; this.status = status; activity = a; this.all = all; this.bands = bands; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                MainActivity.setBusy(all, true);
                    status.setText("Locking 5G… (RRC capture is stopped during the change)");
                    activity.startWorker(new ActionTask(activity, (ArrayList) bands, 2), new TextUpdater(status, all, 4));
                break;
            default:
                MainActivity.setBusy(all, true);
                    status.setText("Locking… (RRC capture is stopped during the change)");
                    activity.startWorker(new ActionTask(activity, (ArrayList) bands, 1), new TextUpdater(status, all, 2));
        }
    }
}
