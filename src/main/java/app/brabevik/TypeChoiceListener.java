/*
 * Dialog button handler that walks a review list one entry per click. Each click stores a verdict
 * for the current unit, then asks the activity to show the entry at the next position of the same
 * list.
 */
package app.brabevik;

import android.content.DialogInterface;

import com.example.brabevik.MainActivity;

import java.util.List;

/** Click handler for the "real" / "not" review dialog buttons. */
public final class TypeChoiceListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String recording;
    public final SignalSample3 unit;
    public final List list;
    public final int position;
    public TypeChoiceListener(MainActivity activity, String recording, SignalSample3 unit, List list, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.recording = recording;
        this.unit = unit;
        this.list = list;
        this.position = position;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 stores the verdict "real" and every other mode stores "not"; the clicked button
        // index is not used.
        switch (mode) {
            case 0:
                ReviewStore.saveVerdict(activity, recording, unit, "real");
                activity.reviewUnusualPlace(position + 1, recording, list);
                return;
            default:
                ReviewStore.saveVerdict(activity, recording, unit, "not");
                activity.reviewUnusualPlace(position + 1, recording, list);
                return;
        }
    }
}
