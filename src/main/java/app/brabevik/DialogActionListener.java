/*
 * One dialog click listener serves three dialogs, and the constructor used sets the action. Action
 * 0 applies edits to an existing site, sets CoverageModel.siteFilter to 2 and reruns the
 * simulation. Action 1 applies the same edits, then starts a background search whose result goes
 * to a BestSettingDialogHandler. Action 2 builds new sites at a map point from the dialog inputs,
 * appends them to CoverageModel.extraSites and reruns the simulation. The fields are shared across
 * actions, so action 2 stores its inputs under field names that belong to the edit dialog.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    /**
     * 0 means edit and rerun, 1 means edit and search for a best setting, and 2 means add new
     * sites. Each constructor fixes the value, and onClick switches on it.
     */
    public final int action;
    /**
     * Holds a CellInfo2 for actions 0 and 1 and a GeoPoint for action 2. onClick casts it
     * according to the action.
     */
    public final Object target;
    public final MainActivity activity;
    public final EditText addField;
    public final EditText frequencyField;
    public final EditText heightField;
    /**
     * Typed as TextView so it can hold either the offset CheckBox (actions 0 and 1) or the power
     * EditText (action 2).
     */
    public final TextView offsetBox;
    public final EditText powerField;
    public final EditText sectorField;
    public final EditText tiltField;

    /**
     * Builds action 1. It differs from the next constructor only in the order of its first two
     * parameters, the CellInfo2 and the frequency field.
     */
    public DialogActionListener(MainActivity mainActivity, CellInfo2 s, EditText fr, EditText sec, EditText tilt, EditText h, EditText pw, CheckBox off, EditText add) {
        this.action = 1;
        this.activity = mainActivity;
        this.target = s;
        this.frequencyField = fr;
        this.sectorField = sec;
        this.tiltField = tilt;
        this.heightField = h;
        this.powerField = pw;
        this.offsetBox = off;
        this.addField = add;
    }

    /**
     * Builds action 0, with the frequency EditText before the CellInfo2.
     */
    public DialogActionListener(MainActivity mainActivity, EditText fr, CellInfo2 s, EditText sec, EditText tilt, EditText h, EditText pw, CheckBox off, EditText add) {
        this.action = 0;
        this.activity = mainActivity;
        this.frequencyField = fr;
        this.target = s;
        this.sectorField = sec;
        this.tiltField = tilt;
        this.heightField = h;
        this.powerField = pw;
        this.offsetBox = off;
        this.addField = add;
    }

    /**
     * Builds action 2. The inputs land in differently named fields: sec goes to frequencyField, cf
     * to sectorField, az to tiltField, bw to heightField, h to powerField, tilt to addField and pw
     * to offsetBox. onClick reads them back under those field names.
     */
    public DialogActionListener(MainActivity activity, EditText sec, EditText cf, EditText az, GeoPoint p, EditText bw, EditText h, EditText tilt, EditText pw) {
        this.action = 2;
        this.activity = activity;
        this.frequencyField = sec;
        this.sectorField = cf;
        this.tiltField = az;
        this.target = p;
        this.heightField = bw;
        this.powerField = h;
        this.addField = tilt;
        this.offsetBox = pw;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                EditText editText = this.frequencyField;
                CellInfo2 cellInfo = (CellInfo2) this.target;
                EditText editText2 = this.sectorField;
                EditText azField = this.tiltField;
                EditText tiltField = this.heightField;
                EditText hField = this.powerField;
                // This cast holds only because the constructor at 77 stores a CheckBox in
                // offsetBox.
                CheckBox offField = (CheckBox) this.offsetBox;
                EditText addField = this.addField;

                int i = MainActivity.INITIAL_STATE;
                // These calls stop with an exception if a captured value is null, before any edit
                // is applied.
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText, "$fr");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellInfo, "$s");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(azField, "$tilt");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tiltField, "$h");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hField, "$pw");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(offField, "$off");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(addField, "$add");
                // MainActivity.applyEditsToRow receives the site together with every edited field.
                // The filter change and the rerun come after it, so the simulation sees the edited
                // values.
                MainActivity.applyEditsToRow(mainActivity, cellInfo, editText, editText2, azField, tiltField, hField, offField, addField);
                // The filter is set before runSimulation is called.
                CoverageModel.siteFilter = 2;
                mainActivity.runSimulation();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                CellInfo2 cellInfo2 = (CellInfo2) this.target;
                EditText editText3 = this.frequencyField;
                EditText editText4 = this.sectorField;
                EditText editText5 = this.tiltField;
                EditText editText6 = this.heightField;
                EditText editText7 = this.powerField;
                CheckBox checkBox = (CheckBox) this.offsetBox;
                EditText editText8 = this.addField;

                int i2 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity2, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellInfo2, "$s");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText3, "$fr");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText5, "$tilt");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText6, "$h");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText7, "$pw");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(checkBox, "$off");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText8, "$add");
                MainActivity.applyEditsToRow(mainActivity2, cellInfo2, editText3, editText4, editText5, editText6, editText7, checkBox, editText8);
                // The same ObjectRef goes to both the BackgroundTask2 and the
                // BestSettingDialogHandler, so both refer to one result holder.
                kotlin.jvm.internal.Ref.ObjectRef resultRef = new kotlin.jvm.internal.Ref.ObjectRef();
                // The message is picked by CellAnalysis2.arabicUi. Duration 0 is
                // Toast.LENGTH_SHORT.
                CharSequence charSequence = CellAnalysis2.arabicUi ? "تجريب توليفات azimuth / tilt / القدرة…" : "Trying azimuth / tilt / power combinations…";
                Toast.makeText(mainActivity2, charSequence, 0).show();
                mainActivity2.startWorker(new BackgroundTask2(mainActivity2, cellInfo2, resultRef, 2), new BestSettingDialogHandler(mainActivity2, cellInfo2, resultRef));
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                EditText editText9 = this.frequencyField;
                EditText editText10 = this.sectorField;
                EditText editText11 = this.tiltField;
                GeoPoint p = (GeoPoint) this.target;
                EditText editText12 = this.heightField;
                EditText editText13 = this.powerField;
                EditText editText14 = this.addField;
                // Action 2 stored the power EditText in offsetBox, so the cast here is to EditText
                // and not to CheckBox.
                EditText editText15 = (EditText) this.offsetBox;

                int i4 = MainActivity.INITIAL_STATE;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity3, "this$0");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText9, "$sec");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText10, "$cf");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText11, "$az");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(p, "$p");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText12, "$bw");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText13, "$h");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText14, "$tilt");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(editText15, "$pw");

                // The shared CoverageModel.counter goes up by one for each added site, and the new
                // value becomes part of the site label after "NEW ".
                int i5 = CoverageModel.counter + 1;
                CoverageModel.counter = i5;
                String concatStringInt = ViewUtilsKt.concatStringInt("NEW ", i5);
                // A value of at least 2 gives three sectors; anything lower gives one. For
                // example, 2.5 gives 3 and 1 gives 1, and the fallback 3.0 gives 3.
                int siteCopies = MainActivity.readDoubleOr(editText9, 3.0) >= 2.0 ? 3 : 1;
                // Carrier numbers may be separated by commas, semicolons or spaces. For example,
                // "1680, 3350" splits into "1680", "" and "3350", and the empty token fails
                // toIntOrNull and is dropped.
                Iterable tokens = kotlin.text.StringsKt.split(editText10.getText().toString(), new char[]{',', ';', ' '}, false, 0);
                ArrayList list = new ArrayList();
                Iterator it = tokens.iterator();
                while (it.hasNext()) {
                    Integer parsed = kotlin.text.StringsKt.toIntOrNull(kotlin.text.StringsKt.trim((String) it.next()).toString());
                    if (parsed != null) {
                        list.add(parsed);
                    }
                }
                // distinct removes repeats and keeps first-seen order, so "100 100 300" becomes
                // [100, 300].
                List finalIds = kotlin.collections.CollectionsKt.distinct(list);
                // When nothing parsed, EARFCN 1680 (the carrier the dialog offers when no site
                // is known) is used, so at least one carrier is always added.
                if (finalIds.isEmpty()) {
                    Iterable defaultIds = kotlin.collections.CollectionsKt.listOf(Integer.valueOf(1680));
                    ArrayList fallbackIds = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(defaultIds, 10));
                    for (Object o : defaultIds) {
                        fallbackIds.add((Integer) o);
                    }
                    finalIds = fallbackIds;
                }

                // Each carrier here produces one site per sector in the nested loop below.
                ArrayList colors2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(finalIds, 10));
                for (Object o : finalIds) {
                    colors2.add((Integer) o);
                }

                double azimuthBase = MainActivity.readDoubleOr(editText11, 0.0);
                // Each input is clamped to a fixed range, with a fallback when it cannot be read:
                // height 20–120 (65), power 5–100 (30), tilt 0–14 (4), offset −10–10 (0). For
                // example, a height of 150 becomes 120.
                double heightVal = kotlin.ranges.RangesKt.coerceIn(MainActivity.readDoubleOr(editText12, 65.0), 20.0, 120.0);
                double powerVal = kotlin.ranges.RangesKt.coerceIn(MainActivity.readDoubleOr(editText13, 30.0), 5.0, 100.0);
                double tiltVal = kotlin.ranges.RangesKt.coerceIn(MainActivity.readDoubleOr(editText14, 4.0), 0.0, 14.0);
                double offsetVal = kotlin.ranges.RangesKt.coerceIn(MainActivity.readDoubleOr(editText15, 0.0), -10.0, 10.0);

                for (int idx = 0; idx < siteCopies; idx++) {
                    // Sectors are spaced 120° apart, and the angle is brought into 0–360. Adding
                    // 360 handles Java's sign-keeping %. For example, base 300 with idx 1 gives
                    // 420 % 360 = 60, and base −30 with idx 0 gives −30 + 360 = 330.
                    double azimuth = ((idx * 120.0 + azimuthBase) % 360.0 + 360.0) % 360.0;

                    for (Object colorObj : colors2) {
                        Integer colorVal = (Integer) colorObj;
                        // The name joins label, sector index and carrier, for example "NEW
                        // 5/1/1680", so each sector–carrier pair gets its own name.
                        String sectorName = (concatStringInt + "/" + idx) + "/" + colorVal;
                        CellInfo2 newSite = new CellInfo2(sectorName, concatStringInt, p.getLatitude(), p.getLongitude(), azimuth, heightVal, powerVal, tiltVal, offsetVal, true, colorVal, null, 4608);
                        // The total number of sites added is sectors × carriers, for example 3 × 2
                        // = 6 entries in extraSites.
                        CoverageModel.extraSites.add(newSite);
                    }
                }

                CoverageModel.siteFilter = 2;
                mainActivity3.runSimulation();
                return;
        }
    }
}
