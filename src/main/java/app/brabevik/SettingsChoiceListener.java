package app.brabevik;

import android.content.DialogInterface;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final int[] values;

    public SettingsChoiceListener(MainActivity activity, int[] values, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.values = values;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int[] values = this.values;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(values, "$values");
                CellMonitor cellMonitor = activity.mon;
                if (cellMonitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("");
                    throw null;
                }
                int seconds = values[which];
                cellMonitor.autoPingSec = seconds;
                cellMonitor.prefs.edit().putInt("auto_ping_sec", seconds).apply();
                cellMonitor.handler.removeCallbacks(cellMonitor.gpsCallback);
                if (cellMonitor.monitoring && seconds > 0) {
                    cellMonitor.handler.postDelayed(cellMonitor.gpsCallback, 5000L);
                }
                cellMonitor.notifyChanged();
                dialog.dismiss();
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(values, "$values");
                activity.getSharedPreferences("brabevik", 0).edit().putInt("", values[which]).apply();
                dialog.dismiss();
                activity.setBasemap(activity.baseMap);
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(values, "");
                activity.getSharedPreferences("brabevik", 0).edit().putInt("marker_pct", values[which]).apply();
                dialog.dismiss();
                activity.cachedRows = kotlin.collections.CollectionsKt.emptyList();
                activity.refreshViews();
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(values, "$values");
                CellMonitor cellMonitor = activity.mon;
                if (cellMonitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("");
                    throw null;
                }
                int minutes = values[which];
                cellMonitor.autoTestMin = minutes;
                cellMonitor.prefs.edit().putInt("auto_test_min", minutes).apply();
                cellMonitor.handler.removeCallbacks(cellMonitor.scanCallback);
                if (cellMonitor.monitoring && minutes > 0) {
                    cellMonitor.handler.postDelayed(cellMonitor.scanCallback, 30000L);
                }
                cellMonitor.notifyChanged();
                dialog.dismiss();
                if (values[which] > 0) {
                    Toast.makeText(activity, "Each test uses mobile data (often 20-100 MB on a fast 4G cell)", 1).show();
                    return;
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(activity, "");
                Intrinsics.checkNotNullParameter(values, "$values");
                CellMonitor cellMonitor = activity.mon;
                if (cellMonitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("");
                    throw null;
                }
                int count = values[which];
                cellMonitor.weakDbm = count;
                cellMonitor.prefs.edit().putInt("weak_dbm", count).apply();
                dialog.dismiss();
                return;
            }
        }
    }
}
