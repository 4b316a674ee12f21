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
    public final TextView arg0;
    public final MainActivity arg1;
    public final List arg2;
    public final List arg3;
    public final int mode;

    /**
     * bands is stored in arg3 and all in arg2, the reverse of the parameter order.
     */
    public BandLockListener(int mode, TextView status, MainActivity a, ArrayList bands,
                            List all) { this.mode = mode; arg0 = status; arg1 = a; arg2 = all; arg3 = bands; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (mode) {
            case 0:
                MainActivity.setBusy(arg2, true);
                    arg0.setText("Locking 5G… (RRC capture is stopped during the change)");
                    arg1.startWorker(new ActionTask(arg1, (ArrayList) arg3, 2), new TextUpdater(arg0, arg2, 4));
                break;
            default:
                MainActivity.setBusy(arg2, true);
                    arg0.setText("Locking… (RRC capture is stopped during the change)");
                    arg1.startWorker(new ActionTask(arg1, (ArrayList) arg3, 1), new TextUpdater(arg0, arg2, 2));
        }
    }
}
