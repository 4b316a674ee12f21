/*
 * Applies a value typed for one cell to CoverageModel's per-cell map and reruns the simulation.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.widget.EditText;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class KpiSaveListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final int cellId;
    public final MainActivity activity;

    public KpiSaveListener(EditText editText, MainActivity mainActivity, int cellId) {
        this.editText = editText;
        this.cellId = cellId;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText editText = this.editText;
        int cellId = this.cellId;
        MainActivity this$0 = this.activity;
        int initialState = MainActivity.INITIAL_STATE;
        Intrinsics.checkNotNullParameter(editText, "$e");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The text is trimmed and parsed. An empty or non-numeric entry removes the cell's entry,
        // and a number is clamped to 0–7, so 12 stores 7 and -3 stores 0.
        Integer value = StringsKt.toIntOrNull(StringsKt.trim(editText.getText().toString()).toString());
        if (value == null) {
            CoverageModel.indexByCell.remove(Integer.valueOf(cellId));
        } else {
            CoverageModel.indexByCell.put(Integer.valueOf(cellId), RangesKt.coerceIn(value.intValue(), 0, 7));
        }
        // Both model fields change before runSimulation, so the rerun starts from the updated
        // state.
        CoverageModel.strictBand = true;
        CoverageModel.lastResult = null;
        this$0.runSimulation();
    }
}
