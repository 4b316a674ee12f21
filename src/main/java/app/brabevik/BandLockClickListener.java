/*
 * Collects band numbers from a row of checkboxes: the checkbox at position i stands for entry i of
 * BandLocker.LTE_BANDS in mode 0, or of BandLocker.NR_BANDS otherwise. With nothing ticked it
 * shows a short toast. Otherwise it builds a confirmation dialog whose title lists the chosen
 * bands through a BandLabel formatter. The dialog's Lock button gets a BandLockListener holding
 * the selection, the status view and the full button list. Mode 0 hands that listener mode 1, and
 * the NR branch hands it mode 0.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;

/** Reads the ticked LTE (mode 0) or 5G NR bands and asks for confirmation before locking them. */
public final class BandLockClickListener implements View.OnClickListener {
    public BandLockClickListener(int i, TextView textView, MainActivity mainActivity, ArrayList list, List list2) {
        this.mode = i;
        this.status = textView;
        this.activity = mainActivity;
        this.nrChecks = list;
        this.allButtons = list2;
    }

    public final int mode;

    public final MainActivity activity;

    /**
     * Checkboxes for whichever band array the mode reads, in the same order. It needs at least as
     * many entries as that array, or get throws IndexOutOfBoundsException.
     */
    public final List nrChecks;

    public final TextView status;

    /**
     * Not read here; it is passed on to the BandLockListener.
     */
    public final List allButtons;

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                int i = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(nrChecks, "$checks");
                Intrinsics.checkNotNullParameter(status, "$status");
                Intrinsics.checkNotNullParameter(allButtons, "$all");
                int[] ltes = BandLocker.LTE_BANDS;
                ArrayList selected = new ArrayList();
                int index = 0;
                // Walks the band array with a manual index. For example, with boxes 0 and 2
                // ticked, selected becomes LTE_BANDS[0] and LTE_BANDS[2] in array order.
                for (int band : ltes) {
                    int next = index + 1;
                    if (((CheckBox) nrChecks.get(index)).isChecked()) {
                        selected.add(Integer.valueOf(band));
                    }
                    index = next;
                }
                if (selected.isEmpty()) {
                    Toast.makeText(activity, "Choose at least one band", 0).show();
                } else {
                    boolean ar = CellAnalysis2.arabicUi;
                    // joinToString with limit -1 lists every band without truncation. Cancel has
                    // no listener, so it just closes the dialog, and its label switches to Arabic
                    // when arabicUi is set.
                    new AlertDialog.Builder(activity).setTitle("Lock LTE to " + CollectionsKt.joinToString(selected, " ", "", "", -1, "...", BandLabel.LTE) + "?").setMessage("BrabeVik writes the modem LTE band setting (NV 65633). If these bands are not available here, the phone stays on 3G/2G until you press Unlock. Airplane mode is switched off/on to apply.").setPositiveButton("Lock", new BandLockListener(1, status, activity, selected, allButtons)).setNegativeButton(ar ? "إلغاء" : "Cancel", null).show();
                }
                return;
            }
            case 1:
            // Mode 1 and any other value read the NR band array.
            default: {
                int i = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(nrChecks, "$nrChecks");
                Intrinsics.checkNotNullParameter(status, "$status");
                Intrinsics.checkNotNullParameter(allButtons, "$all");
                int[] nrs = BandLocker.NR_BANDS;
                ArrayList selectedNr = new ArrayList();
                int index = 0;
                for (int band : nrs) {
                    int next = index + 1;
                    if (((CheckBox) nrChecks.get(index)).isChecked()) {
                        selectedNr.add(Integer.valueOf(band));
                    }
                    index = next;
                }
                if (selectedNr.isEmpty()) {
                    Toast.makeText(activity, "Choose at least one 5G band", 0).show();
                } else {
                    boolean ar = CellAnalysis2.arabicUi;
                    // Same flow as the LTE branch, but the Lock button's BandLockListener gets
                    // mode 0.
                    new AlertDialog.Builder(activity).setTitle("Lock 5G NR to " + CollectionsKt.joinToString(selectedNr, " ", "", "", -1, "...", BandLabel.NR) + "?").setMessage("Experimental: writes the modem's NR5G band-preference NV item (not yet confirmed on a real phone in this project). If it does nothing or errors, this NV path is simply wrong for your modem - nothing is corrupted either way. Airplane mode is switched off/on to apply.").setPositiveButton("Lock", new BandLockListener(0, status, activity, selectedNr, allButtons)).setNegativeButton(ar ? "إلغاء" : "Cancel", null).show();
                }
                return;
            }
        }
    }
}
