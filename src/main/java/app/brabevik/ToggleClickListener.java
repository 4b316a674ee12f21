/*
 * Shared click handler whose kind picks one of two toggles. Kind 0 flips a flag on the activity,
 * and any other kind shows or hides a layout. Each toggle also updates the button's label to match
 * the new state.
 */
package app.brabevik;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.brabevik.MainActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Cast to MainActivity for kind 0 and to LinearLayout otherwise, so a target of the wrong type
     * throws ClassCastException on click.
     */
    public final KeyEvent.Callback target;
    public final Button button;

    public ToggleClickListener(KeyEvent.Callback callback, Button button, int i) {
        this.kind = i;
        this.target = callback;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        KeyEvent.Callback callback = this.target;
        Button button = this.button;
        switch (i) {
            case 0:
                MainActivity activity = (MainActivity) callback;
                boolean z = !activity.darkTheme;
                activity.darkTheme = z;
                // The label shows "Measure: ON" after the flag is set and "Measure" after it is
                // cleared.
                button.setText(z ? "Measure: ON" : "Measure");
                return;
            default:
                LinearLayout linearLayout = (LinearLayout) callback;
                // 0 is View.VISIBLE and 8 is View.GONE, so a visible layout is removed from the
                // layout and a gone or invisible one is shown.
                boolean z2 = linearLayout.getVisibility() == 0;
                linearLayout.setVisibility(z2 ? 8 : 0);
                // The label names the next action: "Show details" after hiding and "Hide details"
                // after showing. It is in Arabic when CellAnalysis2.arabicUi is set.
                button.setText(z2 ? CellAnalysis2.arabicUi ? "عرض التفاصيل" : "Show details" : CellAnalysis2.arabicUi ? "إخفاء التفاصيل" : "Hide details");
                return;
        }
    }
}
