package app.brabevik;

import android.view.MotionEvent;
import android.view.View;

import com.example.brabevik.MainActivity;

/**
 * Touch listener that clears {@code autoRecordPending} on a move gesture and never consumes the event.
 */
public final class ActivityTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public ActivityTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Action 2 is MotionEvent.ACTION_MOVE; a tap or press alone leaves the flag set.
        if (event.getAction() == 2) this.activity.autoRecordPending = false;
        // Returning false lets the view and other handlers still receive the event.
        return false;
    }
}
