/*
 * Adds a new sector row to a layout each time it is clicked. It calls MainActivity.addSectorRow
 * with the captured activity, container, list and screen density, plus fixed arguments NaN, 65.0,
 * 250.0 and null.
 */
package app.brabevik;

import android.view.View;
import android.widget.LinearLayout;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class SaveSiteClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout container;
    /**
     * The same list object is passed to every addSectorRow call, not a copy.
     */
    public final List sites;
    /**
     * Passed through unchanged to addSectorRow on each click.
     */
    public final float density;

    public SaveSiteClickListener(MainActivity mainActivity, LinearLayout linearLayout, ArrayList arrayList, float f) {
        this.activity = mainActivity;
        this.container = linearLayout;
        this.sites = arrayList;
        this.density = f;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = activity;
        LinearLayout linearLayout = container;
        List list = sites;
        MainActivity.addSectorRow(mainActivity, linearLayout, (ArrayList) list, density, Double.NaN, 65.0d, 250.0d, null);
    }
}
