/*
 * Publishes a finished ping measurement to a CellMonitor. It clears active4, formats ping and
 * jitter into text, adds a located sample and records an event. When countConflicts is set it also
 * passes the figures to recordPingResult. It calls notifyChanged at the end.
 */
package app.brabevik;

import android.location.Location;
import kotlin.jvm.internal.Intrinsics;

public final class PingTask implements Runnable {
    public final CellMonitor owner;
    public final double pingMs;
    public final double jitterMs;
    public final Location location;
    public final CellRecord listener;

    public PingTask(CellMonitor cellMonitor, double d, double d2, Location location, CellRecord cellRecord) {
        this.owner = cellMonitor;
        this.pingMs = d;
        this.jitterMs = d2;
        this.location = location;
        this.listener = cellRecord;
    }

    @Override
    public final void run() {
        CellMonitor cellMonitor = this.owner;
        double d = this.pingMs;
        double d2 = this.jitterMs;
        Location loc = this.location;
        CellRecord record = this.listener;

        Intrinsics.checkNotNullParameter(cellMonitor, "this$0");

        // The flag is cleared first, before any of the reporting steps below.
        cellMonitor.active4 = false;

        String dStr = CellMonitor.formatDouble(d, 1);
        String d2Str = CellMonitor.formatDouble(d2, 1);
        String sample = ViewUtilsKt.concatFourStrings("ping ", dStr, " ms, jitter ", d2Str, " ms");
        // The short value shows the ping with no decimals between "~" and "ms", while sample keeps
        // one decimal.
        String value = ViewUtilsKt.concatThree("~", CellMonitor.formatDouble(d, 0), "ms");
        String formatted = ViewUtilsKt.formatNow(cellMonitor.timeFormat);
        // The stored message is the current time in timeFormat, a newline, then the ping and
        // jitter text.
        String message = ViewUtilsKt.joinThree(formatted, "\n", sample);

        cellMonitor.addSample(loc, 4, value, "Ping test", message);
        cellMonitor.recordEvent("Ping test: " + sample, false);

        if (cellMonitor.countConflicts) {
            CellMonitor.recordPingResult(cellMonitor, record, "Ping test", d, loc, d2, 12);
        }
        // This comes after every update above, so observers see the sample, the event and any
        // recorded result together.
        cellMonitor.notifyChanged();
    }
}
