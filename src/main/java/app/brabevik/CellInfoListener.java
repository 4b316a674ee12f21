/*
 * Forwards asynchronous cell-info results from TelephonyManager to the shared CellMonitor. A
 * result list goes straight to updateCells. An error is shown as status text, written to the
 * diagnostic log with throttling, and followed by a change notification.
 */
package app.brabevik;

import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CellInfoListener extends TelephonyManager.CellInfoCallback {
    public final CellMonitor monitor;

    public CellInfoListener(CellMonitor cellMonitor) {
        this.monitor = cellMonitor;
    }

    @Override
    public final void onCellInfo(List list) {
        Intrinsics.checkNotNullParameter(list, "cellInfo");
        this.monitor.updateCells(list);
    }

    @Override
    public final void onError(int errorCode, Throwable error) {
        // The status text is replaced on every error, even when the log entry below is skipped.
        String text = ViewUtilsKt.concatStringInt("Cell info error: ", errorCode);
        CellMonitor cellMonitor = this.monitor;
        cellMonitor.carrierName2 = text;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Log at most one cell-info error every 20 s
        if (elapsedRealtime - cellMonitor.lastSampleTime > 20000) {
            cellMonitor.lastSampleTime = elapsedRealtime;
            String message;
            if (error == null || (message = error.getMessage()) == null) {
                message = "";
            }
            cellMonitor.appendDiagLog("CELL error code=" + errorCode + " " + message + " speed=" + cellMonitor.getSpeedText());
        }
        // Listeners are notified on every error, whether or not it was logged.
        cellMonitor.notifyChanged();
    }
}
