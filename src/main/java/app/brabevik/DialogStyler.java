/*
 * Works as an OnShowListener, so the styling runs after the dialog is shown, when its window and
 * buttons exist.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.TextView;

import com.example.brabevik.MainActivity;

/** Gives a shown dialog a rounded dark background and tinted positive and negative buttons. */
public final class DialogStyler implements DialogInterface.OnShowListener {
    public DialogStyler(AlertDialog alertDialog, float f) {
        this.dialog = alertDialog;
        this.density = f;
    }

    public final AlertDialog dialog;

    public final float density;

    @Override
    public final void onShow(DialogInterface di) {
        int i = MainActivity.INITIAL_STATE;
        AlertDialog dlg = this.dialog;
        Window window = dlg.getWindow();
        if (window != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.rgb(54, 58, 66));
            // The corner radius is 14 dp; at density 2.0 that is 28 px.
            bg.setCornerRadius(density * 14.0F);
            window.setBackgroundDrawable(bg);
        }

        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. getButton returns
        // null for a button the dialog lacks, hence the checks, and the neutral button keeps its
        // colour.
        TextView b1 = dlg.getButton(-1);
        if (b1 != null) {
            b1.setTextColor(Color.rgb(61, 214, 245));
        }

        TextView b2 = dlg.getButton(-2);
        if (b2 != null) {
            b2.setTextColor(Color.rgb(61, 214, 245));
        }

    }
}
