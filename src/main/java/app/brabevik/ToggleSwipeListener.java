package app.brabevik;

import android.view.MotionEvent;
import android.view.View;

import com.example.brabevik.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

// Touch handler that toggles MainActivity.isFirstRun by vertical swipes: a downward swipe of more
// than 30 * density sets it and an upward one clears it, each followed by updateMapTextSizes.
// A still tap changes nothing. downY holds the Y position of the last ACTION_DOWN.
public final class ToggleSwipeListener implements View.OnTouchListener {
    public final Ref.FloatRef downY;
    public final float density;
    public final MainActivity activity;

    public ToggleSwipeListener(Ref.FloatRef downY, float density, MainActivity activity) {
        this.downY = downY;
        this.density = density;
        this.activity = activity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; move and cancel events change nothing.
        int i = MainActivity.INITIAL_STATE;
        Ref.FloatRef downY = this.downY;
        Intrinsics.checkNotNullParameter(downY, "$downY");
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        int action = motionEvent.getAction();
        if (action == 0) {
            downY.element = motionEvent.getY();
        } else if (action == 1) {
            float y = motionEvent.getY() - downY.element;
            float density = this.density;
            // The threshold scales with screen density: at 2.0 a swipe must pass 60 px. Each
            // branch also checks the current state, so repeated swipes in one direction refresh
            // sizes only once.
            if (y > 30 * density && !mainActivity.isFirstRun) {
                mainActivity.isFirstRun = true;
                mainActivity.updateMapTextSizes();
            } else if (y < (-30) * density && mainActivity.isFirstRun) {
                mainActivity.isFirstRun = false;
                mainActivity.updateMapTextSizes();
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the later ACTION_UP coming
        // to this listener.
        return true;
    }
}
