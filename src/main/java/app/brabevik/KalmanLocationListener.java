/*
 * Receives raw fixes and publishes a smoothed copy as monitor.lastLocation. The filter's position,
 * variance and last timestamp live in monitor.cellStats, so they persist from one fix to the next.
 */
package app.brabevik;

import android.location.Location;
import android.location.LocationListener;

/**
 * Smooths GPS fixes with a simple Kalman filter: each fix is blended with
 * the running estimate according to its accuracy, and the estimate's
 * variance grows with the time since the previous fix.
 */
public final class KalmanLocationListener implements LocationListener {
    public final CellMonitor monitor;

    public KalmanLocationListener(CellMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onLocationChanged(Location rawLocation) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rawLocation, "location");
        CellMonitor monitor = this.monitor;
        TrackingState ts = monitor.cellStats;
        // A fix without accuracy counts as 10 m, and anything below 1 is raised to 1. This keeps
        // the measurement variance at least 1, so the gain stays below 1.
        float accuracy = rawLocation.hasAccuracy() ? rawLocation.getAccuracy() : 10f;
        if (accuracy < 1) accuracy = 1f;

        // A negative lastValue means the filter has no estimate yet. The first fix is then taken
        // unchanged, with variance equal to accuracy squared, so 10 m gives 100.
        if (ts.lastValue < 0) {
            ts.timestamp = rawLocation.getTime();
            ts.latitude  = rawLocation.getLatitude();
            ts.longitude = rawLocation.getLongitude();
            ts.lastValue = accuracy * accuracy;
            monitor.lastLocation = rawLocation;
            return;
        }

        long currentTime = rawLocation.getTime();
        long timeDiff = currentTime - ts.timestamp;
        // Variance grows by elapsed seconds times threshold squared, so 2 s with threshold 3 adds
        // 18. A fix with the same or an older time adds nothing and leaves timestamp unchanged.
        if (timeDiff > 0) {
            ts.lastValue += (timeDiff / 1000f) * ts.threshold * ts.threshold;
            ts.timestamp = currentTime;
        }

        // The gain is large when the estimate's variance dominates. With variance 100 and accuracy
        // 10 the gain is 0.5, and the variance then shrinks by (1 - gain) to 50.
        float gain = ts.lastValue / (accuracy * accuracy + ts.lastValue);
        ts.latitude  = ViewUtilsKt.scaleAndOffset(rawLocation.getLatitude(), ts.latitude, gain, ts.latitude);
        ts.longitude = ViewUtilsKt.scaleAndOffset(rawLocation.getLongitude(), ts.longitude, gain, ts.longitude);
        ts.lastValue *= (1 - gain);

        // The copy keeps the raw fix's other fields, such as time and accuracy, and replaces only
        // latitude and longitude.
        Location smoothed = new Location(rawLocation);
        smoothed.setLatitude(ts.latitude);
        smoothed.setLongitude(ts.longitude);
        monitor.lastLocation = smoothed;
    }
}
