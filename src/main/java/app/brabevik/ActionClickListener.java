/*
 * Routes every click on the main screen to MainActivity. The action number fixed at construction
 * picks one case in onClick. Each case reads or changes state held by the activity or its
 * CellMonitor, then redraws or opens a dialog, settings screen or worker. One instance is made per
 * button, so several instances share the same activity and monitor. Fields the activity assigns
 * later (mon, playBtn, playSpeedBtn, mapView and baseBtn) must already be set when a click
 * arrives, or the case throws an uninitialized-property exception naming that field.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import org.osmdroid.views.MapView;

// One listener for the main screen's buttons; action selects the button.
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Case selector. Values 0 to 28 have their own branch, and any other value falls to the
     * default, which toggles recording just as 9 does.
     */
    public final int action;
    /**
     * Target whose fields and methods every case reads or changes; it is fixed for the listener's
     * lifetime.
     */
    public final MainActivity activity;

    public ActionClickListener(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Several numbers share behaviour: 2 and 16 mark an auto-recording as pending, 10 and 21
        // open the note dialog, 13 and 17 toggle the full map, and 22 and 24 open the main menu.
        switch (this.action) {
            case 0: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // showLicenseDialog receives a MenuAction2 whose code, here 18, travels to
                // whatever runs after the dialog. Cases 1, 11, 20 and 25 do the same with codes
                // 19, 17, 20 and 16.
                activity.showLicenseDialog(new MenuAction2(18, activity));
                return;
            }
            case 1: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showLicenseDialog(new MenuAction2(19, activity));
                return;
            }
            case 2: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Only the flag is set here; refreshViews then redraws so the pending state shows,
                // and acting on the flag is left to the activity.
                activity.autoRecordPending = true;
                activity.refreshViews();
                return;
            }
            case 3: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CellMonitor mon = activity.mon;
                if (mon != null) {
                    // Steps through Metric ordinals after the current one, wrapping around, and
                    // stops at the first that CellMonitor.isAcceptable allows for the serving cell
                    // id. With three metrics and the current at ordinal 1, the order tried is 2,
                    // 0, 1, so the current metric is tested last. If none pass, listener keeps its
                    // value but observers are still notified.
                    Metric[] values = Metric.values();
                    int cellId = mon.currentCellId();
                    Metric metric = mon.listener;
                    for (int idx = 0; idx < values.length; idx++) {
                        metric = values[(metric.ordinal() + 1) % values.length];
                        if (CellMonitor.isAcceptable(metric, cellId)) {
                            mon.listener = metric;
                            mon.notifyChanged();
                            return;
                        }
                    }
                    mon.notifyChanged();
                    return;
                }
                // Reached only when mon is not yet assigned; the call throws, so nothing after it
                // runs.
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            case 4: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Cycles the base map through 0, 1, 2 and back to 0.
                activity.setBasemap((activity.baseMap + 1) % 3);
                return;
            }
            case 5: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // A click while playing acts as pause.
                if (activity.isPlaying) {
                    activity.stopPlayback();
                    return;
                }
                CellMonitor mon = activity.mon;
                if (mon == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                } else if (!mon.cellSamples.isEmpty()) {
                    CellMonitor replayMon = activity.mon;
                    if (replayMon == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mon");
                        throw null;
                    } else if (replayMon.selectedIndex >= replayMon.cellSamples.size() - 1) {
                        CellMonitor resetMon = activity.mon;
                        if (resetMon != null) {
                            resetMon.setSelectedIndex(0);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mon");
                            throw null;
                        }
                    }
                    // isPlaying is set before playRunnable is posted, so the runnable sees
                    // playback active on its first run. The pause glyph marks that the same button
                    // now stops playback.
                    activity.updateRecordingState();
                    activity.isPlaying = true;
                    TextView playBtn = activity.playBtn;
                    if (playBtn != null) {
                        playBtn.setText("⏸");
                        activity.handler.post(activity.playRunnable);
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("playBtn");
                    throw null;
                } else {
                    return;
                }
            }
            case 6: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showClearDialog();
                return;
            }
            case 7: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // intervalIndex holds the option value itself, not its position, so it is searched
                // for in intervalOptionsSec, and a value not in the list counts as position 0.
                // With options {1, 2, 4}, current 4 sits at position 2 and becomes options[0] = 1;
                // current 3 is absent and becomes options[1] = 2.
                int current = activity.intervalIndex;
                int[] options = activity.intervalOptionsSec;
                int position = ArraysKt.indexOf(options, current);
                if (position < 0) {
                    position = 0;
                }
                activity.intervalIndex = options[(position + 1) % options.length];
                TextView playSpeedBtn = activity.playSpeedBtn;
                if (playSpeedBtn != null) {
                    // The label shows the value followed by x. While playing, updateRecordingState
                    // is called so the new interval applies without restarting playback.
                    playSpeedBtn.setText(activity.intervalIndex + "x");
                    if (activity.isPlaying) {
                        activity.updateRecordingState();
                        return;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("playSpeedBtn");
                throw null;
            }
            case 8: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.resetReplay();
                return;
            }
            case 9: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.toggleRecording();
                return;
            }
            case 10: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showAddNoteDialog();
                return;
            }
            case 11: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showLicenseDialog(new MenuAction2(17, activity));
                return;
            }
            case 12: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Flips isFirstRun and lets updateMapTextSizes pick text sizes from the new value.
                activity.isFirstRun = !activity.isFirstRun;
                activity.updateMapTextSizes();
                return;
            }
            case 13: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.toggleFullMap();
                return;
            }
            case 14: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                MapView map = activity.mapView;
                if (map != null) {
                    // Only a rotated map is reset and announced with a short toast (duration 0 is
                    // LENGTH_SHORT); a map already at 0 gives no toast.
                    if (map.getMapOrientation() != 0.0f) {
                        MapView mapToReset = activity.mapView;
                        if (mapToReset != null) {
                            mapToReset.setMapOrientation(0.0f);
                            Toast.makeText(activity, "North is up", 0).show();
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mapView");
                        throw null;
                    }
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mapView");
                throw null;
            }
            case 15: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Selects tab 0 when autoScroll is true and tab 1 when it is false.
                activity.selectTab(!activity.autoScroll ? 1 : 0);
                return;
            }
            case 16: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.autoRecordPending = true;
                activity.refreshViews();
                return;
            }
            case 17: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.toggleFullMap();
                return;
            }
            case 18: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Same cycle as case 4, then shows baseBtn's text as a short toast; the text is
                // read after setBasemap returns.
                activity.setBasemap((activity.baseMap + 1) % 3);
                TextView baseBtn = activity.baseBtn;
                if (baseBtn != null) {
                    Toast.makeText(activity, baseBtn.getText(), 0).show();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("baseBtn");
                throw null;
            }
            case 19: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.clearOverlays();
                return;
            }
            case 20: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showLicenseDialog(new MenuAction2(20, activity));
                return;
            }
            case 21: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showAddNoteDialog();
                return;
            }
            case 22: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showMainMenu();
                return;
            }
            case 23: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                CellMonitor mon = activity.mon;
                if (mon != null) {
                    // Flips the alerts switch and stores it under the "alerts" key with apply,
                    // which writes asynchronously. It then notifies so views pick up the new
                    // value.
                    mon.enabled3 = !mon.enabled3;
                    mon.prefs.edit().putBoolean("alerts", mon.enabled3).apply();
                    mon.notifyChanged();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mon");
                throw null;
            }
            case 24: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showMainMenu();
                return;
            }
            case 25: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.showLicenseDialog(new MenuAction2(16, activity));
                return;
            }
            case 26: {
                MainActivity activity = this.activity;
                int state = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Only a confirmation dialog is built here. The positive button hands the work to
                // MenuClickListener with code 1; the negative button has no listener and just
                // closes the dialog, and its label depends on CellAnalysis2.arabicUi.
                new AlertDialog.Builder(activity)
                        .setTitle("Set Mobilis Internet as the APN?")
                        .setMessage("Selects the existing 'Mobilis Internet' (apn = internet) as the preferred APN, then switches mobile data off and on. Nothing is deleted. You can undo it with Settings → Reset network settings.")
                        .setPositiveButton("Repair", new MenuClickListener(1, activity))
                        .setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u0644\u063a\u0627\u0621" : "Cancel", null)
                        .show();
                return;
            }
            case 27: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Starts a worker for the given CommandTask, with a MessageHandler of code 2 to
                // receive its results.
                activity.startWorker(CommandTask.OPEN_SAMSUNG_MENU, new MessageHandler(2, activity));
                return;
            }
            case 28: {
                int state = MainActivity.INITIAL_STATE;
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "this$0");
                try {
                    // Opens the system network operator settings. Any exception from
                    // startActivity, for example when no activity handles that action, is shown
                    // with its message in a long toast instead of propagating.
                    context.startActivity(new Intent("android.settings.NETWORK_OPERATOR_SETTINGS").addFlags(268435456));
                } catch (Exception e) {
                    Toast.makeText(context, "Could not open: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                int state = MainActivity.INITIAL_STATE;
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.toggleRecording();
                return;
            }
        }
    }
}
