package app.brabevik;

import android.content.DialogInterface;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;

/**
 * Starts a 5G cell lock with the four band values once the dialog is confirmed.
 */
public final class RegionLockListener implements DialogInterface.OnClickListener {
    public final TextView arg0;
    public final MainActivity arg1;
    public final List arg2;
    public final Integer arg3;
    public final Integer arg4;
    public final Integer arg5;
    public final Integer arg6;

    public RegionLockListener(TextView status, MainActivity a, List all,
                              Integer b41, Integer b28, Integer b1, Integer b3) { arg0 = status; arg1 = a; arg2 = all; arg3 = b41; arg4 = b28; arg5 = b1; arg6 = b3; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity.setBusy(arg2, true);
        // The status text is set before the worker starts, so it shows for the whole lock.
        arg0.setText("Locking 5G cell…");
        arg1.startWorker(new NrCellLocker(arg1, arg3, arg4, arg5, arg6), new TextUpdater(arg0, arg2, 8));
    }
}
