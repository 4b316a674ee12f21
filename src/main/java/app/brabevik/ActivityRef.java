package app.brabevik;

import com.example.brabevik.MainActivity;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * Keeps a MainActivity reference for the MapEventsReceiver interface and adds no behaviour of its
 * own: TowerTapHandler handles the taps and long presses itself, so neither helper consumes one.
 */
public final class ActivityRef implements MapEventsReceiver {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        return false;
    }
}
