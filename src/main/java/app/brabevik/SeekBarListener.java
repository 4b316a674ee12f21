/*
 * Connects the playback seek bar to the activity: user drags move the monitor to the chosen
 * position and refresh the play clock, and releasing the bar during playback refreshes the
 * recording state.
 */
package app.brabevik;

import android.widget.SeekBar;

import com.example.brabevik.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public SeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is ignored, so updating the bar programmatically does not seek
        // again.
        if (fromUser) {
            MainActivity activity = this.activity;
            CellMonitor monitor = activity.monitor;
            if (monitor != null) {
                monitor.seekTo(progress);
                activity.updatePlayClock();
                return;
            }
            // If the monitor is not set yet, a user drag throws
            // UninitializedPropertyAccessException naming mon.
            Intrinsics.throwUninitializedPropertyAccessException("mon");
            throw null;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        MainActivity activity = this.activity;
        if (activity.isPlaying) {
            activity.updateRecordingState();
        }
    }
}
