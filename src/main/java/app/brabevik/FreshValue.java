package app.brabevik;

import android.os.SystemClock;

// Keeps the last valid reading and reports it as missing once it is older than maxAgeMs.
public final class FreshValue {

    public final long maxAgeMs = 12000;
    public int value = Integer.MAX_VALUE;
    public long lastSeen;

    public final int update(int v) {
        // A MAX_VALUE input keeps the old value and its timestamp. After 12 s of such inputs,
        // update returns MAX_VALUE, though the value itself is retained.
        if (v != Integer.MAX_VALUE) {
            value = v; lastSeen =( SystemClock.elapsedRealtime());
        }
        return value == Integer.MAX_VALUE || SystemClock.elapsedRealtime() - lastSeen > maxAgeMs
                ? Integer.MAX_VALUE
                : value;
    }
}
