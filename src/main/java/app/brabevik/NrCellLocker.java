package app.brabevik;

import android.content.Context;

import com.example.brabevik.MainActivity;

/**
 * Worker task of the NR cell lock: asks the modem, as root over QMI, to stay on one 5G cell
 * (ARFCN, PCI, subcarrier spacing, band) and returns the status line for the lock dialog.
 */
public final class NrCellLocker extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final Integer arfcn;
    public final Integer pci;
    public final Integer scs;
    public final Integer band;

    public NrCellLocker(MainActivity activity, Integer arfcn, Integer pci, Integer scs, Integer band) {
        super(0);
        this.activity = activity;
        this.arfcn = arfcn;
        this.pci = pci;
        this.scs = scs;
        this.band = band;
    }

    @Override
    public final Object invoke() {
        Context context = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "ctx");
        // The four values were checked by the lock dialog: ARFCN >= 0, PCI 0-1007, SCS 15/30/60/
        // 120/240 kHz, band 1-512.
        String answer = BandLocker.lastOkAnswer(BandLocker.runSu(BandLocker.diagCommand(context) + " qmi_nr_lock " + this.arfcn + " " + this.pci + " " + this.scs + " " + this.band, 20000L).text);
        boolean locked = answer.startsWith("OK");
        // The stored flag is what the lock status and the NR unlock (MenuTask 1) work from.
        if (locked) {
            context.getSharedPreferences("brabevik", 0).edit().putString("lock_nrcell_active", this.arfcn + "," + this.pci + "," + this.scs + "," + this.band).apply();
        }
        return (locked ? "\u2714 " : "\u2718 ") + (locked ? "NR cell locked: PCI " + this.pci + " / ARFCN " + this.arfcn + " (n" + this.band + ")" : "NR cell lock refused: " + answer);
    }
}
