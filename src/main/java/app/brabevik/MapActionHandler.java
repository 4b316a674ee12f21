/*
 * Acts as a one-argument Kotlin callback that takes a text and shows it in MainActivity, with mode
 * choosing how. Modes 0 and 1 hand the text to showTextDialog and pick the title by comparing
 * siteIndex with codes held on the activity. Mode 1 first redraws the map and switches to tab 1
 * when siteIndex equals codeMark. Any other mode builds its own scrollable monospace dialog with
 * Share, Copy and Close buttons and uses siteIndex as the padding.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import com.example.brabevik.MainActivity;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class MapActionHandler extends Lambda implements Function1 {
    public final MainActivity activity;
    public final int mode;
    public final int siteIndex;

    public MapActionHandler(MainActivity activity, int code, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
        this.siteIndex = code;
    }

    /**
     * This two-argument form fixes mode to 1, the path that can redraw the map.
     */
    public MapActionHandler(int code, MainActivity mainActivity) {
        super(1);
        this.mode = 1;
        this.siteIndex = code;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object b) {
        switch (this.mode) {
            case 0:
                String t = (String) b;
                // The cast lets null through, so a null text throws here, before any dialog work.
                Intrinsics.checkNotNullParameter(t, "t");
                MainActivity mainActivity = this.activity;
                // The title is the priority sheet when siteIndex matches codeFilter and the site
                // sheet otherwise. The fourth argument is always an empty list here.
                mainActivity.showTextDialog(this.siteIndex == mainActivity.codeFilter ? "Priority vs signal (for Atoll)" : "Site sheet (for Atoll)", t, false, CollectionsKt.emptyList());
                return Unit.INSTANCE;
            case 1:
                String t2 = (String) b;
                Intrinsics.checkNotNullParameter(t2, "t");
                MainActivity mainActivity2 = this.activity;
                int i = this.siteIndex;
                if (i == mainActivity2.codeMark) {
                    View mapView = mainActivity2.mapView;
                    if (mapView == null) {
                        // A null mapView throws UninitializedPropertyAccessException here, so the
                        // following throw is never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("mapView");
                        throw null;
                    }
                    mapView.invalidate();
                    mainActivity2.selectTab(1);
                }
                // For example, siteIndex equal to codeReset gives "Missing neighbours". A value
                // that matches neither codeSettings nor codeReset, codeMark included, gives
                // "Problem finder".
                String title = i == mainActivity2.codeSettings ? "KPI scorecard" : i == mainActivity2.codeReset ? "Missing neighbours" : "Problem finder";
                // The third argument is true only for the codeMark case, the same case that redrew
                // the map above.
                mainActivity2.showTextDialog(title, t2, i == mainActivity2.codeMark, CollectionsKt.emptyList());
                return Unit.INSTANCE;
            default:
                String report = (String) b;
                Intrinsics.checkNotNullParameter(report, "report");
                MainActivity mainActivity3 = this.activity;
                TextView tv = new TextView(mainActivity3);
                tv.setText(report);
                tv.setTextSize(11.0f);
                tv.setTextIsSelectable(true);
                tv.setTypeface(Typeface.MONOSPACE);
                int i2 = this.siteIndex;
                // setPadding takes pixels. For example, siteIndex 24 gives 24 px left and right
                // and 12 px top and bottom, and integer division rounds odd values down.
                tv.setPadding(i2, i2 / 2, i2, i2 / 2);
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity3).setTitle("Mobile data diagnostic");
                ScrollView scrollView = new ScrollView(mainActivity3);
                scrollView.addView(tv);
                // Share and Copy get ActionClickListener2 kinds 3 and 4, each carrying the report.
                // The Close label switches to an alternate text when CellAnalysis2.arabicUi is
                // set, and its null listener only dismisses the dialog.
                builder.setView(scrollView).setPositiveButton("Share", new ActionClickListener2(3, mainActivity3, report)).setNeutralButton("Copy", new ActionClickListener2(4, mainActivity3, report)).setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u063a\u0644\u0627\u0642" : "Close", null).show();
                return Unit.INSTANCE;
        }
    }
}
