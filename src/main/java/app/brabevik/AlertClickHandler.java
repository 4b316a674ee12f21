/*
 * Turns a tap in a dialog into one of five actions on the main activity, chosen by the kind fixed
 * at construction. The dialog passes the tapped row as which: cases 0 and 3 use it to pick a value
 * from an array payload, and the other cases act on one payload object. Cases 0 and 1 change the
 * activity's CellMonitor. Case 2 changes CoverageModel, case 3 sets the KPI threshold and opens a
 * picker, and any other kind opens a PDF viewer.
 */
package app.brabevik;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

// Dialog click listener: kind selects the action applied to the payload and the owning activity.
public final class AlertClickHandler implements DialogInterface.OnClickListener {
    /**
     * 0 picks the minimum distance, 1 removes a site, 2 removes a coverage entry and 3 picks the
     * KPI threshold; any other value opens the payload as a PDF.
     */
    public final int kind;
    /**
     * Its runtime type must match kind (float[], Site, CellInfo2, double[] or Uri), or the cast in
     * onClick throws ClassCastException.
     */
    public final Object payload;
    public final MainActivity activity;

    /**
     * Always builds a kind-2 handler, so the payload here is always a CellInfo2.
     */
    public AlertClickHandler(CellInfo2 s, MainActivity activity) {
        this.kind = 2; this.payload = s; this.activity = activity;
    }

    /**
     * The caller must pair kind with a payload of the matching type.
     */
    public AlertClickHandler(MainActivity activity, Object payload, int kind) {
        this.kind = kind; this.activity = activity; this.payload = payload;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // which must be a valid index into v; for example, tapping the third row stores
                // v[2] as the scale.
                float[] v = (float[]) payload;
                Intrinsics.checkNotNullParameter(v, "$values");
                CellMonitor mon = activity.mon;
                // Throws if the activity has not yet assigned mon.
                if (mon == null) { Intrinsics.throwUninitializedPropertyAccessException("mon"); throw null; }
                mon.scale = v[which];
                // The new scale is saved under "min_dist" with apply(), which does not block on
                // the write, and the dialog closes once a value is chosen.
                mon.prefs.edit().putFloat("min_dist", mon.scale).apply();
                dialog.dismiss();
                break;
            }
            case 1: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CellMonitor mon = activity.mon;
                if (mon == null) { Intrinsics.throwUninitializedPropertyAccessException("mon"); throw null; }
                Site s = (Site) payload;
                Intrinsics.checkNotNullParameter(s, "s");
                // Keep every site except the one at the same name and position.
                ArrayList<Site> kept = new ArrayList<>();
                // Every entry is compared, so all duplicates whose name matches and whose lat and
                // lon both lie within 1e-06 are dropped, not just the first.
                for (Object o : mon.sites) {
                    Site site = (Site) o;
                    if (Intrinsics.areEqual(site.name, s.name) && Math.abs(site.lat - s.lat) < 1e-06
                            && Math.abs(site.lon - s.lon) < 1e-06) continue;
                    kept.add(site);
                }
                // The filtered list goes to saveSites, then the map view is invalidated so it
                // redraws without the site.
                mon.saveSites(kept);
                View mapView = activity.mapView;
                if (mapView == null) { Intrinsics.throwUninitializedPropertyAccessException("mapView"); throw null; }
                mapView.invalidate();
                break;
            }
            case 2: {
                CellInfo2 s = (CellInfo2) payload;
                MainActivity activity = this.activity;
                int state = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(s, "$s");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // A visible entry is removed from extraSites by the predicate DispatchFunction
                // built from s; otherwise its entry in antennaParams is removed by key.
                if (s.visible) CollectionsKt.removeAll(CoverageModel.extraSites, new DispatchFunction(1, s));
                else CoverageModel.antennaParams.remove(s.key);
                // lastResult is reset after either removal, before the map redraws.
                CoverageModel.lastResult = null;
                View mapView = activity.mapView;
                if (mapView == null) { Intrinsics.throwUninitializedPropertyAccessException("mapView"); throw null; }
                mapView.invalidate();
                break;
            }
            case 3: {
                double[] sizes = (double[]) payload;
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(sizes, "$sizes");
                // The chosen size is stored in kpiThreshold before openDocumentPicker runs.
                activity.kpiThreshold = sizes[which];
                activity.openDocumentPicker(activity.codeMark);
                break;
            }
            default: {
                // Any kind outside 0 to 3 lands here, so the payload must be a Uri.
                Uri uri = (Uri) payload;
                Context activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    // The read-permission flag lets the receiving viewer open the Uri.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(activity, "No PDF viewer installed.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
