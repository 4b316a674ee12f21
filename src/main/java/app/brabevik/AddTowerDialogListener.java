/*
 * Handles the confirm button of the add-tower dialog and turns its text fields into new Site
 * records on the shared CellMonitor. The direction field and the number field are each split on
 * '/' or ',' and parsed item by item, and items that do not parse are dropped. One Site is built
 * per kept direction, pairing each direction with the number at the same position. The sites are
 * appended to the monitor's list and saved, the map is redrawn, and a toast reports the tower
 * count.
 */
package app.brabevik;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.osmdroid.util.GeoPoint;

/**
 * Holds the dialog's input fields, the activity and the map point that were captured when the
 * dialog was opened, so one click can read them all.
 */
public final class AddTowerDialogListener implements DialogInterface.OnClickListener {
    public final EditText earfcnField;
    public final EditText thresholdField;
    public final MainActivity activity;
    public final EditText nameField;
    public final GeoPoint location;
    public final EditText priorityField;

    public AddTowerDialogListener(EditText editText, EditText editText2, MainActivity mainActivity, EditText editText3, GeoPoint geoPoint, EditText editText4) {
        this.earfcnField = editText;
        this.thresholdField = editText2;
        this.activity = mainActivity;
        this.nameField = editText3;
        this.location = geoPoint;
        this.priorityField = editText4;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Example: "0/120, 240" splits into "0", "120" and " 240". Each part is trimmed before
        // parsing, and an empty or non-numeric part gives null and is skipped.
        Iterable angleParts = StringsKt.split(earfcnField.getText().toString(), new char[]{'/', ','}, false, 0);
        ArrayList parsedAngles = new ArrayList<>();
        for (String part : (Iterable<String>) angleParts) {
            Double value = StringsKt.toDoubleOrNull(StringsKt.trim(part).toString());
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
        // These integers are matched to directions by position, so the first number goes to the
        // first kept direction, and so on.
        Iterable numberParts = StringsKt.split(thresholdField.getText().toString(), new char[]{'/', ','}, false, 0);
        ArrayList numbers = new ArrayList<>();
        for (String part : (Iterable<String>) numberParts) {
            Integer value = StringsKt.toIntOrNull(StringsKt.trim(part).toString());
            if (value != null) {
                numbers.add(value);
            }
        }

        CellMonitor monitor = activity.mon;
        String name = nameField.getText().toString();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // A blank or non-numeric priority becomes null. That null also turns off the per-sector
        // numbering further down.
        Integer priority = StringsKt.toIntOrNull(StringsKt.trim(priorityField.getText().toString()).toString());
        String siteName = StringsKt.trim(name).toString();
        // A blank name gets a generated name with the count of distinct existing names plus one.
        // Example: existing names A, A, B give 2 distinct names, so the label is built from "Site
        // " and 3.
        if (siteName.length() == 0) {
            Iterable sites = monitor.sites;
            ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sites, 10));
            for (Site site : (Iterable<Site>) sites) {
                names.add(site.name);
            }
            siteName = ViewUtilsKt.concatStringInt("Site ", CollectionsKt.distinct(names).size() + 1);
        }

        boolean empty = angles.isEmpty();
        int index = 0;
        List newSites;
        // With no valid direction a single Site is still added, with a NaN direction and the first
        // parsed number, or null if there is none.
        if (empty) {
            newSites = CollectionsKt.listOf(new Site(siteName, latitude, longitude, Double.NaN, (Integer) CollectionsKt.firstOrNull(numbers), null, priority, null));
        } else {
            ArrayList built = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(angles, 10));
            for (Object o : angles) {
                int next = index + 1;
                double angle = ((Number) o).doubleValue();
                // getOrNull gives null once the numbers run out. Example: directions 0/120/240
                // with numbers "5,7" give 5, 7 and null. When a priority is set, the sectors are
                // also numbered 1, 2, 3.
                built.add(new Site(siteName, latitude, longitude, angle, (Integer) CollectionsKt.getOrNull(numbers, index), null, priority,
                        priority != null ? Integer.valueOf(next) : null));
                index = next;
            }
            newSites = built;
        }
        // plus builds a new combined list, and the whole list is passed to saveSites instead of
        // changing monitor.sites in place.
        monitor.saveSites(CollectionsKt.plus(monitor.sites, newSites));
        View mapView = activity.mapView;
        // Forces the map to redraw so the new markers show up.
        mapView.invalidate();

        CellMonitor updated = activity.mon;
        Iterable allSites = updated.sites;
        ArrayList pairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(allSites, 10));
        for (Site site : (Iterable<Site>) allSites) {
            // Sectors of one tower share a name and latitude, so counting distinct (name, lat)
            // pairs counts each tower once.
            pairs.add(new Pair(site.name, site.lat));
        }
        Toast.makeText(activity, "Tower added (" + CollectionsKt.distinct(pairs).size() + " towers)", 0).show();
    }
}
