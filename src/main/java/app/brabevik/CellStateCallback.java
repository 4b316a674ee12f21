/*
 * Feeds telephony events into the shared CellMonitor. Display-info and service-state changes store
 * the override network type and the cell bandwidths, and signal-strength changes store the reading
 * and may trigger an early poll. Call-state changes drive a per-call record. A call opens on the
 * first non-idle state, which resets the per-call aggregates and may log a CSFB event. It closes
 * on idle with one summary event.
 */
package app.brabevik;

import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CellStateCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener, TelephonyCallback.ServiceStateListener, TelephonyCallback.CallStateListener, TelephonyCallback.SignalStrengthsListener {
    public final CellMonitor monitor;

    public CellStateCallback(CellMonitor cellMonitor) {
        this.monitor = cellMonitor;
    }

    @Override
    public final void onCallStateChanged(int state) {
        CellMonitor cellMonitor = this.monitor;
        cellMonitor.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // State 1 is ringing and 2 is off-hook, shown as in call; every change is recorded,
        // including idle when no call is open.
        cellMonitor.recordEvent("Call state: ".concat(state != 1 ? state != 2 ? "idle" : "in call" : "ringing"), true);
        // Here lastDownloadBytes holds the answer time; it is set once, when off-hook follows
        // ringing within an open call.
        if (state == 2 && cellMonitor.collecting && cellMonitor.lastDownloadBytes == 0) {
            cellMonitor.lastDownloadBytes = elapsedRealtime;
        }
        HashSet cellIds = cellMonitor.seenCells2;
        LinkedHashSet rats = cellMonitor.seenCells;
        String str = "incoming";
        if (state == 0) {
            if (cellMonitor.collecting) {
                cellMonitor.collecting = false;
                cellMonitor.lastAlarmTime = elapsedRealtime;
                // A call that began ringing is incoming; one that began off-hook is outgoing.
                if (!cellMonitor.active3) {
                    str = "outgoing";
                }
                double duration = ((double) (elapsedRealtime - cellMonitor.callStartTime)) / 1000.0d;
                long answeredAt = cellMonitor.lastDownloadBytes;
                double talkTime = ((double) (elapsedRealtime - answeredAt)) / 1000.0d;
                // Example: start at 100 s, answer at 103 s and end at 163 s gives 63 s in total
                // and 60 s of talk; a call never answered gets talk 0 and the outcome not
                // answered.
                if (answeredAt == 0) {
                    talkTime = 0.0d;
                }
                String outcome;
                if (answeredAt == 0) {
                    outcome = "not answered";
                } else if (talkTime < 5.0d) {
                    outcome = "very short";
                } else {
                    outcome = "completed";
                }
                String joined = rats.isEmpty() ? "-" : CollectionsKt.joinToString(rats, "+", "", "", -1, "...", null);
                // Flag calls that did not complete or fell back to 2G/3G
                boolean warn = true;
                if (outcome.equals("completed")) {
                    warn = false;
                    if (!rats.isEmpty()) {
                        for (Object rat : rats) {
                            if (Intrinsics.areEqual(rat, "3G") || Intrinsics.areEqual(rat, "2G")) {
                                warn = true;
                                break;
                            }
                        }
                    }
                }
                Locale locale = Locale.US;
                int minRsrp = cellMonitor.minRsrp2;
                // MAX_VALUE means no value was captured during the call, and it prints as a dash.
                String rsrpText = minRsrp == Integer.MAX_VALUE ? "-" : String.valueOf(minRsrp);
                int minSinr = cellMonitor.maxSeen;
                cellMonitor.recordEvent(String.format(locale, "Call ended (%s) · %s · %.0f s (talk %.0f s) · %s · LTE min RSRP %s SINR %s · %d cells%s", new Object[]{str, outcome, Double.valueOf(duration), Double.valueOf(talkTime), joined, rsrpText, minSinr == Integer.MAX_VALUE ? "-" : String.valueOf(minSinr), Integer.valueOf(cellIds.size()), warn ? "  !" : ""}), true);
                return;
            }
            return;
        }
        // Only the first non-idle state opens a call; later ones change nothing here apart from
        // the answer time set above.
        if (!cellMonitor.collecting) {
            cellMonitor.collecting = true;
            cellMonitor.callStartTime = elapsedRealtime;
            cellMonitor.lastDownloadBytes = state == 2 ? elapsedRealtime : 0;
            rats.clear();
            cellMonitor.minRsrp2 = Integer.MAX_VALUE;
            cellMonitor.maxSeen = Integer.MAX_VALUE;
            cellIds.clear();
            cellMonitor.active3 = state == 1;
            long leftLteAt = cellMonitor.lastExportTime;
            // lastExportTime is compared as the moment LTE was left: 12.3 s before the call start
            // logs a CSFB event, 16 s does not, and cellLocked stops repeat reports while it stays
            // set.
            if (leftLteAt != 0 && !cellMonitor.cellLocked) {
                double secondsBefore = ((double) (elapsedRealtime - leftLteAt)) / 1000.0d;
                if (secondsBefore <= 15.0d) {
                    cellMonitor.cellLocked = true;
                    if (!cellMonitor.active3) {
                        str = "outgoing";
                    }
                    cellMonitor.recordEvent(String.format(Locale.US, "CSFB (%s) · left LTE %.1f s before the call", new Object[]{str, Double.valueOf(secondsBefore)}), true);
                }
            }
        }
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        Intrinsics.checkNotNullParameter(telephonyDisplayInfo, "telephonyDisplayInfo");
        this.monitor.sampleCount = telephonyDisplayInfo.getOverrideNetworkType();
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        Intrinsics.checkNotNullParameter(serviceState, "serviceState");
        CellMonitor cellMonitor = this.monitor;
        int[] cellBandwidths;
        try {
            // A null result fails checkNotNull inside the try, so a null result and any thrown
            // exception both store an empty array.
            cellBandwidths = serviceState.getCellBandwidths();
            Intrinsics.checkNotNull(cellBandwidths);
        } catch (Exception e) {
            cellBandwidths = new int[0];
        }
        cellMonitor.bandCounts = cellBandwidths;
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        Intrinsics.checkNotNullParameter(signalStrength, "signalStrength");
        this.monitor.signalStrength = signalStrength;
        if (this.monitor.active) {
            CellMonitor cellMonitor = this.monitor;
            // Posts pingCallback only when the last poll is over 1000 ms old, and removes any
            // queued copy first so at most one waits on the handler.
            if (SystemClock.elapsedRealtime() - cellMonitor.lastPollTime > 1000) {
                cellMonitor.handler.removeCallbacks(cellMonitor.pingCallback);
                CellMonitor current = this.monitor;
                current.handler.post(current.pingCallback);
            }
        }
    }
}
