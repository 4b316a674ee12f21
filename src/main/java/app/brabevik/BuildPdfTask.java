/*
 * Shows a short "Building PDF…" toast, reads seven KPI thresholds from the "brabevik" preferences,
 * and passes a ReportTask to the activity's startWorker. The task is built from the two drive-test
 * reports, a KpiThresholds holding those values and the share flag, and is paired with a
 * ResultActionHandler(23, activity).
 */
package app.brabevik;

import android.content.SharedPreferences;
import android.widget.Toast;

import com.example.brabevik.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class BuildPdfTask extends Lambda implements Function0 {
    public final MainActivity activity;
    public final DriveTestReport first;
    public final DriveTestReport second;
    public final boolean share;

    public BuildPdfTask(MainActivity activity, DriveTestReport first, DriveTestReport second, boolean share) {
        super(0);
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.share = share;
    }

    @Override
    public final Object invoke() {
        int classInit = MainActivity.classInit;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(mainActivity, "Building PDF…", 0).show();
        SharedPreferences sp = mainActivity.getSharedPreferences("brabevik", 0);
        Intrinsics.checkNotNullExpressionValue(sp, "getSharedPreferences(...)");
        // Each default applies only when its key was never saved in the "brabevik" preferences.
        int rsrp = sp.getInt("kpi_rsrp", -100);
        int rsrpPct = sp.getInt("kpi_rsrp_pct", 95);
        int sinr = sp.getInt("kpi_sinr", 5);
        int sinrPct = sp.getInt("kpi_sinr_pct", 90);
        int handovers = sp.getInt("kpi_ho", 6);
        int pingPong = sp.getInt("kpi_pp", 10);
        int ping = sp.getInt("kpi_ping", 60);
        final boolean share = this.share;
        // The thresholds are read on every invoke, so a changed preference applies to the next
        // report built. KpiThresholds receives the seven values in the order they are read.
        mainActivity.startWorker(new ReportTask(this.first, this.second, new KpiThresholds(rsrp, rsrpPct, sinr, sinrPct, handovers, pingPong, ping), share, mainActivity), new ResultActionHandler(23, mainActivity));
        return Unit.INSTANCE;
    }
}
