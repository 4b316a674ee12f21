package app.brabevik;

import com.example.brabevik.MainActivity;

import B.Listener;

/**
 * Keeps a MainActivity reference for the Listener interface and adds no behaviour of its own.
 */
public final class ActivityRef implements Listener {
    public final MainActivity activity;

    public ActivityRef(MainActivity activity) {
        this.activity = activity;
    }
}
