/*
 * On click, reads the NR ARFCN, PCI, SCS and band fields, trims each one and parses it as an
 * integer. If any value is missing or out of range, a toast is shown. Otherwise a confirmation
 * dialog opens, where Lock passes the status view, activity, cell list and the four parsed values
 * to a RegionLockListener and Cancel only dismisses. Nothing beyond the dialog is started from
 * this class.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;


import java.util.List;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

/** NR lock-cell button: validates the fields, then asks for confirmation. */
public final class LockCellClickListener implements View.OnClickListener {
    public final EditText arfcnInput;
    public final EditText nrPciInput;
    public final EditText nrScsInput;
    public final EditText nrBandInput;
    public final MainActivity activity;
    public final TextView statusView;
    public final List allCells;

    public LockCellClickListener(EditText editText, EditText editText2, EditText editText3, EditText editText4, MainActivity receiver, TextView textView, List list) {
        this.arfcnInput = editText;
        this.nrPciInput = editText2;
        this.nrScsInput = editText3;
        this.nrBandInput = editText4;
        this.activity = receiver;
        this.statusView = textView;
        this.allCells = list;
    }

    @Override
    public final void onClick(View view) {
        EditText arfcnInput = this.arfcnInput;
        EditText nrCellPciInput = this.nrPciInput;
        EditText nrScsInput = this.nrScsInput;
        EditText nrBandInput = this.nrBandInput;
        MainActivity activity = this.activity;
        TextView statusView = this.statusView;
        List allCells = this.allCells;
        int i = MainActivity.INITIAL_STATE;
        Intrinsics.checkNotNullParameter(arfcnInput, "$arfcnInput");
        Intrinsics.checkNotNullParameter(nrCellPciInput, "$nrCellPciInput");
        Intrinsics.checkNotNullParameter(nrScsInput, "$nrScsInput");
        Intrinsics.checkNotNullParameter(nrBandInput, "$nrBandInput");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(statusView, "$status");
        Intrinsics.checkNotNullParameter(allCells, "$all");
        // toIntOrNull returns null for empty or non-numeric text and for values past the int
        // range, so every bad entry reaches the same toast.
        Integer parseOrNull = StringsKt.toIntOrNull(StringsKt.trim(arfcnInput.getText().toString()).toString());
        Integer parseOrNull2 = StringsKt.toIntOrNull(StringsKt.trim(nrCellPciInput.getText().toString()).toString());
        Integer parseOrNull3 = StringsKt.toIntOrNull(StringsKt.trim(nrScsInput.getText().toString()).toString());
        Integer parseOrNull4 = StringsKt.toIntOrNull(StringsKt.trim(nrBandInput.getText().toString()).toString());
        // Accepted values are ARFCN of 0 or more, PCI from 0 to 1007 inclusive, SCS equal to 15,
        // 30, 60, 120 or 240, and band from 1 to 512 inclusive. All four must pass; for example,
        // PCI 1008 or SCS 45 shows the toast.
        if (parseOrNull == null || parseOrNull.intValue() < 0 || parseOrNull2 == null || !new IntRange(0, 1007).contains(parseOrNull2.intValue()) || parseOrNull3 == null || !SetsKt.setOf(new Integer[]{15, 30, 60, 120, 240}).contains(parseOrNull3) || parseOrNull4 == null || !new IntRange(1, 512).contains(parseOrNull4.intValue())) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, "Enter a valid ARFCN, PCI (0-1007), SCS (15/30/60/120/240) and band", 1).show();
        } else {
            // The title reads, for example, "Lock onto NR PCI 500 / ARFCN 627264 (n78)?", with the
            // band shown after an n prefix.
            new AlertDialog.Builder(activity)
                    .setTitle("Lock onto NR PCI " + parseOrNull2 + " / ARFCN " + parseOrNull + " (n" + parseOrNull4 + ")?")
                    .setMessage("Forces the 5G modem onto this exact cell over the live QMI control channel. Press Unlock to return to normal cell reselection.")
                    .setPositiveButton("Lock", new RegionLockListener(statusView, activity, allCells, parseOrNull, parseOrNull2, parseOrNull3, parseOrNull4))
                    .setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u0644\u063a\u0627\u0621" : "Cancel", (DialogInterface.OnClickListener) null).show();
        }
    }
}
