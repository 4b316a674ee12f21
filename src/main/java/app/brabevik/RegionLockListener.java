package app.brabevik;

import android.content.DialogInterface;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

import java.util.List;

/**
 * Starts a 5G cell lock on the ARFCN, PCI, SCS and band once the dialog is confirmed.
 */
public final class RegionLockListener implements DialogInterface.OnClickListener {
    public final TextView status;
    public final MainActivity activity;
    public final List all;
    public final Integer arfcn;
    public final Integer pci;
    public final Integer scs;
    public final Integer band;

    public RegionLockListener(TextView status, MainActivity a, List all,
                              Integer arfcn, Integer pci, Integer scs, Integer band) { this.status = status; activity = a; this.all = all; this.arfcn = arfcn; this.pci = pci; this.scs = scs; this.band = band; }

    @Override
    public final void onClick(DialogInterface d, int w) {
        MainActivity.setBusy(all, true);
        // The status text is set before the worker starts, so it shows for the whole lock.
        status.setText("Locking 5G cell…");
        activity.startWorker(new NrCellLocker(activity, arfcn, pci, scs, band), new TextUpdater(status, all, 8));
    }
}
