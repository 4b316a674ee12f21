/*
 * Handles a tap on an item of a MainActivity choice dialog, where mode picks the action and items
 * holds the list that the tapped index selects from. Mode 0 switches the monitored SIM
 * subscription and then opens a network filter dialog. Modes 1 and 4 apply or delete a layout
 * saved under a name in the "brabevik_workspaces" preferences. Mode 2 sets the band filter and
 * redraws the map, mode 3 opens a priority editor for one channel, and every other mode opens the
 * cell editor. Several branches throw if the activity's mon or mapView has not been set yet.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.List;

// Dialog list-choice handler for MainActivity; the mode selects which action runs.
public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
    /**
     * Set once at construction; onClick switches on it each time an item is tapped.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Raw list whose element type depends on mode: Numbers for modes 0, 2 and 3, String names for
     * modes 1 and 4, and CellInfo2 for any other mode.
     */
    public final List items;

    public ChoiceDialogListener(List list, MainActivity mainActivity, int i) {
        this.mode = i;
        this.items = list;
        this.activity = mainActivity;
    }

    /**
     * Sets the same fields as the other constructor, with the first two parameters in swapped
     * order.
     */
    public ChoiceDialogListener(MainActivity mainActivity, List list, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.items = list;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // English label for the negative buttons built in modes 0 and 3, used when arabicUi is
        // off.
        String str = "Cancel";
        switch (this.mode) {
            case 0: {
                MainActivity this$0 = this.activity;
                List ids = this.items;
                int i = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$0, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ids, "$ids");
                CellMonitor cellMonitor = this$0.mon;
                if (cellMonitor != null) {
                    // which indexes ids directly, so the list must line up with the dialog items;
                    // the chosen number is a subscription id, and a negative one means no specific
                    // subscription.
                    int which2 = ((Number) ids.get(which)).intValue();
                    // Updates are stopped before the subscription and manager change and started
                    // again after them, so startUpdates runs against the newly chosen manager.
                    cellMonitor.stopUpdates();
                    cellMonitor.simSubId = which2;
                    // Persisted under "sim_sub" in the monitor's preferences.
                    cellMonitor.prefs.edit().putInt("sim_sub", which2).apply();
                    TelephonyManager manager;
                    // A non-negative id gets a TelephonyManager bound to that subscription; a
                    // negative id falls back to the monitor's default manager.
                    if (which2 >= 0) {
                        manager = cellMonitor.context.getSystemService(TelephonyManager.class).createForSubscriptionId(which2);
                        kotlin.jvm.internal.Intrinsics.checkNotNull(manager);
                    } else {
                        manager = cellMonitor.defaultTelephony;
                    }
                    cellMonitor.telephonyManager = manager;
                    cellMonitor.startUpdates();
                    cellMonitor.refreshCells();
                    dialog.dismiss();
                    CellMonitor monitor = this$0.mon;
                    if (monitor != null) {
                        String op = monitor.telephonyManager.getNetworkOperator();
                        // An operator string shorter than five characters gives an empty label;
                        // otherwise the first three characters and the rest are joined with a
                        // slash, so "12345" becomes "123/45".
                        String opLbl = op == null || op.length() < 5 ? "" : ViewUtilsKt.joinThree(op.substring(0, 3), "/", op.substring(3));
                        // An empty label makes the second choice say the operator is unknown
                        // instead of naming it.
                        CharSequence[] arr = {"All cells", opLbl.length() == 0 ? "Operator of this SIM (unknown)" : "Only ".concat(opLbl)};
                        CellMonitor cellMonitor2 = this$0.mon;
                        if (cellMonitor2 != null) {
                            // The preselected index is 0 ("All cells") when operatorFilter is
                            // empty and 1 otherwise, because the XOR with 1 flips the 1-or-0
                            // result.
                            new AlertDialog.Builder(this$0).setTitle("Network filter").setSingleChoiceItems((CharSequence[]) arr, (cellMonitor2.operatorFilter.length() == 0 ? 1 : 0) ^ 1, new ActionClickListener2(0, this$0, opLbl)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : str, null).show();
                            return;
                        }
                        // The Kotlin helper throws when mon is unset, so the throw null after it
                        // is never reached; the other mon and mapView checks end the same way.
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            case 1: {
                MainActivity this$02 = this.activity;
                List names = this.items;
                int i2 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$02, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(names, "$names");
                // The tapped name is the preference key; a missing entry gives null and the tap
                // does nothing.
                String it = this$02.getSharedPreferences("brabevik_workspaces", 0).getString((String) names.get(which), null);
                if (it != null) {
                    try {
                        this$02.restoreSettings(it);
                        Toast.makeText(this$02, ((CellAnalysis2.arabicUi ? "تم تطبيق التخطيط" : "Layout applied") + " \"") + names.get(which) + "\"", 0).show();
                        return;
                    } catch (Exception e) {
                        Toast.makeText(this$02, CellAnalysis2.arabicUi ? "تعذّر تطبيق هذا التخطيط." : "Could not apply this layout.", 1).show();
                        return;
                    }
                }
                return;
            }
            case 2: {
                List ls = this.items;
                MainActivity this$03 = this.activity;
                int i3 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ls, "$ls");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$03, "this$0");
                // Choice 0 clears the filter; the others map onto the list shifted by one.
                CoverageModel.bandFilter = which != 0 ? ((Number) ls.get(which - 1)).intValue() : 0;
                // The cached lastResult is cleared and the map invalidated so it redraws under the
                // new band filter; for example, which 2 sets the filter to ls.get(1).
                CoverageModel.lastResult = null;
                View view = this$03.mapView;
                if (view != null) {
                    view.invalidate();
                    return;
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
            }
            case 3: {
                List cars = this.items;
                MainActivity this$04 = this.activity;
                int i4 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cars, "$cars");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$04, "this$0");
                // The tapped entry is the channel number used by the prompt, the title and
                // KpiSaveListener.
                int earfcn = ((Number) cars.get(which)).intValue();
                MainActivity mainActivity = this$04;
                // Converts 18 dp to pixels; a density of 2.0 gives 36 px on the sides and 18 px at
                // the top.
                int pad = (int) (18 * mainActivity.getResources().getDisplayMetrics().density);
                LinearLayout wrap = ViewUtilsKt.createLinearLayout(1, mainActivity);
                wrap.setPadding(pad, pad / 2, pad, 0);
                String prompt = (CellAnalysis2.arabicUi ? "الأولوية 0-7 لـ " : "Priority 0-7 for ") + earfcn + (CellAnalysis2.arabicUi ? " (فارغ = العودة للقيمة المبثوثة)" : " (empty = back to the broadcast value)");
                // A stored value for this channel pre-fills the field; with none the field starts
                // empty, which the prompt says returns to the broadcast value.
                Integer num = (Integer) CoverageModel.indexByCell.get(earfcn);
                EditText inputT = mainActivity.addLabeledField(wrap, prompt, num != null ? String.valueOf(num.intValue()) : "");
                new AlertDialog.Builder(mainActivity).setTitle(CoverageModel.bandName(earfcn) + ' ' + earfcn).setView(wrap).setPositiveButton(CellAnalysis2.arabicUi ? "ضبط ومحاكاة" : "Set and simulate", new KpiSaveListener(inputT, mainActivity, earfcn)).setNegativeButton(CellAnalysis2.arabicUi ? "إلغاء" : str, null).show();
                return;
            }
            case 4: {
                Context this$05 = this.activity;
                List names2 = this.items;
                int i5 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$05, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(names2, "$names");
                // Removing by name deletes a layout from the store that mode 1 reads; the toast is
                // shown whether or not the key existed.
                this$05.getSharedPreferences("brabevik_workspaces", 0).edit().remove((String) names2.get(which)).apply();
                Toast.makeText(this$05, ((CellAnalysis2.arabicUi ? "حُذف" : "Deleted") + " \"") + names2.get(which) + "\"", 0).show();
                return;
            }
            default: {
                int i6 = MainActivity.INITIAL_STATE;
                MainActivity this$06 = this.activity;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(this$06, "this$0");
                List same = this.items;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(same, "$same");
                // The tapped element must be a CellInfo2, or the cast throws ClassCastException.
                this$06.showCellEditor((CellInfo2) same.get(which));
                return;
            }
        }
    }
}
