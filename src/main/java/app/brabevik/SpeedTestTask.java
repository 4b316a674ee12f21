/*
 * Publishes a finished SpeedResult2 to a CellMonitor. It clears isDirty, builds a one-decimal
 * summary, sets the status text and adds a located sample with a short arrow label. It also
 * records an event. When countConflicts is set, it writes a row, counts the test and adds measured
 * values to running sums used for averages. notifyChanged comes last so observers see every update
 * at once.
 */
package app.brabevik;

import android.location.Location;

public final class SpeedTestTask implements Runnable {
    public final CellMonitor owner;
    public final SpeedResult2 result;
    public final Location location;
    public final String net;
    public final CellRecord listener;

    public SpeedTestTask(CellMonitor cellMonitor, SpeedResult2 speedResult2, Location location, String str, CellRecord cellRecord) {
        this.owner = cellMonitor;
        this.result = speedResult2;
        this.location = location;
        this.net = str;
        this.listener = cellRecord;
    }

    @Override
    public final void run() {
        CellMonitor cellMonitor = this.owner;
        SpeedResult2 speedResult2 = this.result;
        Location location = this.location;
        String str = this.net;
        CellRecord cellRecord = this.listener;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cellMonitor, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(speedResult2, "$res");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "$net");
        cellMonitor.isDirty = false;
        String formatDouble = CellMonitor.formatDouble(speedResult2.dlMbps, 1);
        String formatDouble2 = CellMonitor.formatDouble(speedResult2.ulMbps, 1);
        String formatDouble3 = CellMonitor.formatDouble(speedResult2.pingMs, 1);
        String formatDouble4 = CellMonitor.formatDouble(speedResult2.jitterMs, 1);
        // The summary reads like "DL 45.2 / UL 10.1 Mbps, ping 23.0 ms, jitter 4.5 ms". It feeds
        // the status text, the details and the event.
        StringBuilder newBuilderStrings = ViewUtilsKt.newBuilderStrings("DL ", formatDouble, " / UL ", formatDouble2, " Mbps, ping ");
        newBuilderStrings.append(formatDouble3);
        newBuilderStrings.append(" ms, jitter ");
        newBuilderStrings.append(formatDouble4);
        newBuilderStrings.append(" ms");
        String sb = newBuilderStrings.toString();
        cellMonitor.statusText = ViewUtilsKt.concatTwo("Last speed test: ", sb);
        // The short sample label shows download and upload with no decimals, for example "↓45
        // ↑10".
        String str2 = "↓" + CellMonitor.formatDouble(speedResult2.dlMbps, 0) + " ↑" + CellMonitor.formatDouble(speedResult2.ulMbps, 0);
        String formatNow = ViewUtilsKt.formatNow(cellMonitor.timeFormat);
        // The details hold three lines: the current time, the summary and the network name.
        String details = formatNow + "\n" + sb + "\n" + str;
        cellMonitor.addSample(location, 4, str2, "Speed test", details);
        cellMonitor.recordEvent("Speed test: " + sb, false);
        if (cellMonitor.countConflicts) {
            cellMonitor.writeRow(cellRecord, "Speed test", speedResult2.dlMbps, speedResult2.ulMbps, speedResult2.pingMs, location, speedResult2.jitterMs);
            // speedTestCount counts every written test, NaN fields included. jitterCount and
            // pingCount grow only together with their sums, so jitterSum / jitterCount averages
            // measured tests only.
            cellMonitor.speedTestCount++;
            // Running totals only take measured values
            if (!Double.isNaN(speedResult2.jitterMs)) {
                cellMonitor.jitterSum += speedResult2.jitterMs;
                cellMonitor.jitterCount++;
            }
            if (!Double.isNaN(speedResult2.pingMs)) {
                cellMonitor.pingSum += speedResult2.pingMs;
                cellMonitor.pingCount++;
            }
            if (!Double.isNaN(speedResult2.dlMbps)) {
                cellMonitor.downloadSum += speedResult2.dlMbps;
            }
            if (!Double.isNaN(speedResult2.ulMbps)) {
                cellMonitor.uploadSum += speedResult2.ulMbps;
            }
        }
        cellMonitor.notifyChanged();
    }
}
