package app.brabevik;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class AddTowerDialogListener implements DialogInterface.OnClickListener {
    public final EditText earfcnField;
    public final EditText thresholdField;
    public final MainActivity activity;
    public final EditText nameField;
    public final G.f_2 location;
    public final EditText priorityField;

    public AddTowerDialogListener(EditText editText, EditText editText2, MainActivity mainActivity, EditText editText3, G.f_2 geoPoint, EditText editText4) {
        this.earfcnField = editText;
        this.thresholdField = editText2;
        this.activity = mainActivity;
        this.nameField = editText3;
        this.location = geoPoint;
        this.priorityField = editText4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Iterable angleParts = s.j_2.J(earfcnField.getText().toString(), new char[]{});
        ArrayList parsedAngles = new ArrayList<>();
        for (String part : (Iterable<String>) angleParts) {
            Double value = s.p_2.e(s.j_2.V(part).toString());
            if (value != null) {
                parsedAngles.add(value);
            }
        }
        // Only directions within 0..360 degrees are kept.
        ArrayList angles = new ArrayList<>();
        for (Object o : parsedAngles) {
            double angle = ((Number) o).doubleValue();
            if (0.0 <= angle && angle <= 360.0) {
                angles.add(o);
            }
        }
        Iterable numberParts = s.j_2.J(thresholdField.getText().toString(), new char[]{});
        ArrayList numbers = new ArrayList<>();
        for (String part : (Iterable<String>) numberParts) {
            Integer value = s.q_2.h(s.j_2.V(part).toString());
            if (value != null) {
                numbers.add(value);
            }
        }

        CellMonitor monitor = activity.monitor;
        String name = nameField.getText().toString();
        double latitude = location.b;
        double longitude = location.a;
        Integer priority = s.q_2.h(s.j_2.V(priorityField.getText().toString()).toString());
        String siteName = s.j_2.V(name).toString();
        if (siteName.length() == 0) {
            Iterable sites = monitor.sites;
            ArrayList names = new ArrayList<>(c.j_2.s(sites, 10));
            for (Site site : (Iterable<Site>) sites) {
                names.add(site.name);
            }
            siteName = StringHelpers.concat("Site ", c.h_2.y(names).size() + 1);
        }

        boolean empty = angles.isEmpty();
        int index = 0;
        List newSites;
        if (empty) {
            newSites = D.e_2.f(new Site(siteName, latitude, longitude, Double.NaN, (Integer) c.h_2.D(numbers), null, priority, null));
        } else {
            ArrayList built = new ArrayList<>(c.j_2.s(angles, 10));
            for (Object o : angles) {
                int next = index + 1;
                double angle = ((Number) o).doubleValue();
                built.add(new Site(siteName, latitude, longitude, angle, (Integer) c.h_2.E(numbers, index), null, priority,
                        priority != null ? Integer.valueOf(next) : null));
                index = next;
            }
            newSites = built;
        }
        monitor.saveSites(c.h_2.Q(monitor.sites, newSites));
        View mapView = activity.mapView;
        mapView.invalidate();

        CellMonitor updated = activity.monitor;
        Iterable allSites = updated.sites;
        ArrayList pairs = new ArrayList<>(c.j_2.s(allSites, 10));
        for (Site site : (Iterable<Site>) allSites) {
            pairs.add(new b.c_2(site.name, site.value));
        }
        Toast.makeText(activity, "Tower added (" + c.h_2.y(pairs).size() + " towers)", 0).show();
    }
}
